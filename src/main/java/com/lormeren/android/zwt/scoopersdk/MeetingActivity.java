/*
 * Runs a SIP meeting screen: it reads the host and the member list from the launching intent,
 * shows the members in a grid and reacts to meeting events from the MeetingManager, for which it
 * registers itself as listener. onCreate registers the listener and each onResume asks the manager
 * to create the meeting. handleConnected then stores the session, starts a one-second duration
 * timer and sends a join request for every grid member. Tapping a member opens a popup whose
 * buttons act on the last tapped member, held in currentClick. onDestroy writes a call record of
 * host and members on a background task, then cancels the timer, hangs up and unregisters.
 */
package com.lormeren.android.zwt.scoopersdk;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldevel.sc_sip.SipCallMediaType;
import cn.jaldevel.sc_sip.SipCallStatusType;
import cn.jaldevel.sc_sip.SipConfigurationEntry;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.SipSession;
import cn.jaldevel.sc_sip.meeting.MeetingManager;
import cn.jaldevel.sc_sip.meeting.SipMeetingMessageState;
import cn.jaldevel.sc_sip.meeting.SipMeetingMessageTypes;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import com.lormeren.android.zwt.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * 会议界面
 * <p>
 * 传入数据<br>
 * 1. 会议主持人会议成员对象<br>
 * 2. 会议成员对象列表
 */

@ContentView(R.layout.activity_meeting_controll)
public class MeetingActivity extends BaseActivity implements MeetingManager.MeetingEventListener {
	
	/**
	 * Intent action for a voice-only meeting; initData hides the local and small remote video
	 * views for it.
	 */
	public static final String ACTION_VOICE = "voice_call";

	/**
	 * Intent action for a video meeting; onDestroy logs the record as Video only for this action
	 * and as Audio for any other.
	 */
	public static final String ACTION_VIDEO = "video_call";

    /**
     * Key of the Parcelable MeetingMember extra read as the host, who is shown apart from the
     * grid.
     */
    public static final String EXTRA_HOST = "extra_host";

    /**
     * Key of the Parcelable ArrayList of MeetingMember extras that initData loads into the grid.
     */
    public static final String EXTRA_LIST = "extra_list";

    @InjectView(R.id.ll_top)
    private LinearLayout topLayout;

    @InjectView(R.id.ll_bottom)
    private LinearLayout bottomLayout;

    @InjectView(R.id.tv_host)
    private TextView hostTextView;

    @InjectView(R.id.cgi_host)
    private CircleGridItem hostCircleGridItem;

    @InjectView(R.id.tv_time)
    private TextView timeTextView;

    @InjectView(R.id.iv_bg)
    private ImageView bgImageView;
    
    @InjectView(R.id.tv_notify)
    private TextView notifyTextView;
    
    @InjectView(R.id.local_video)
    private TextureView localTextureView;
    
    @InjectView(R.id.remote_small_view)
    private TextureView smallRemoteTextureView;

    @InjectView(R.id.iv_all_audience)
    private ImageView allAudienceImageView;

    @InjectView(R.id.btn_exit)
    private Button backButton;

    @InjectView(R.id.gridView)
    private GridView gridView;
    
    /**
     * Request code for AddMeetingMemberActivity; onActivityResult handles only results carrying
     * this code.
     */
    protected static final int CODE_ADD_MEMBER = 0x01;
    
    /**
     * Stays null until handleConnected; the back button, hang-up, moveOut and the timer all treat
     * null as "meeting not set up yet".
     */
    private SipSession sipSession;
    
    private SipContext sipContext;
    
    private MeetingManager meetingManager;
    
    /**
     * Own PSTN number from configuration, empty by default; handleJoin skips this number so the
     * local user is never added to the grid.
     */
    private String pstnNum;

    private MeetingAdapter gridAdapter;

    private MeetPopupWindow popupWindow;
    
    private String callAction;
    
    private MeetingMember host;
    
    @InjectView(R.id.ll_remote_small)
    private LinearLayout smallRemoteLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initEvent must run before initData, because initData fills gridAdapter, which initEvent
        // creates.
        sipContext = SIPUtil.getSipContext();
        pstnNum = sipContext.getConfigurationService().getString(SipConfigurationEntry.PSTNNUM, "");
        initEvent();
        initData();
        meetingManager = sipContext.getMeetingManager(this);
        meetingManager.registerReceiver(this);
    }
    
    @Override
     protected void onResume() {
     	super.onResume();
     	// Runs on every resume, so createMeeting is also called again on return from
     	// AddMeetingMemberActivity.
     	meetingManager.createMeeting(true);
     }

    @Override
    protected void onDestroy() {
    	// The call record is inserted off the UI thread, reading host, the adapter's list,
    	// callAction and startTime as they stand at destroy time.
    	new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // 会议主持人和成员
                MeetingMember member = host;
                List<MeetingMember> members = gridAdapter.getItems();

                // With host A (tel 1) and members B (2) and C (3) the three builders end as
                // "A,B,C", "1,2,3" and the matching types; without a host they hold "B,C" and so
                // on.
                StringBuilder remoteBuilder = new StringBuilder();
                StringBuilder remoteTelBuilder = new StringBuilder();
                StringBuilder remoteTypeBuilder = new StringBuilder();

                // Without a host the lists hold the grid members alone and host_tel is empty.
                String separator = member == null ? "" : ",";
                if (member != null) {
                    remoteBuilder.append(member.getName());
                    remoteTelBuilder.append(member.getTel());
                    remoteTypeBuilder.append(member.getMemberType().toString());
                }

                for (MeetingMember memberEntity : members) {
                    remoteBuilder.append(separator);
                    remoteBuilder.append(memberEntity.getName());

                    remoteTelBuilder.append(separator);
                    remoteTelBuilder.append(memberEntity.getTel());

                    remoteTypeBuilder.append(separator);
                    remoteTypeBuilder.append(memberEntity.getMemberType().toString());
                    separator = ",";
                }

                // 通话记录值
                ContentValues values = new ContentValues();
                

                if (ACTION_VIDEO.equals(callAction)) {
                    values.put("type", SipCallMediaType.Video.toString());
                } else {
                    values.put("type", SipCallMediaType.Audio.toString());
                }

                values.put("status", SipCallStatusType.Outgoing.toString());
                // Stays 0 if the meeting never connected, since only processInCall sets it.
                values.put("start", startTime);
                values.put("end", new Date().getTime());
                values.put("host_tel", member == null ? "" : member.getTel());
                values.put("remote", remoteBuilder.toString());
                values.put("remote_tel", remoteTelBuilder.toString());
                values.put("remote_type", remoteTypeBuilder.toString());

                sipContext.getMeetingContentProvider().insert(MeetingContentProvider.URI_MEETINGS, values);
                
                return null;
            }
    	}.execute();
    	 
    	// The task is cancelled before its timer; handleTerminated may already have cancelled the
    	// timer.
    	if (mTimerInCall != null) {
             if (callTimerTask != null) {
                 callTimerTask.cancel();
             }
             mTimerInCall.cancel();
         }
    	// The current session is dropped before the meeting is hung up, and the listener is
    	// removed last.
    	sipContext.removeCurrentSession();
    	hangUpMeeting();
        meetingManager.unregisterReceiver(this);
        super.onDestroy();
    }

    private void initEvent() {
        // The timer exists from creation, so processInCall can schedule on it as soon as the
        // meeting connects.
        mTimerInCall = new Timer();

        // 退出事件
        backButton.setOnClickListener(meetingClickListener);
        allAudienceImageView.setOnClickListener(meetingClickListener);

        gridAdapter = new MeetingAdapter(this);
        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 添加成员
                if (position == 0) {
                    Intent intent = new Intent(MeetingActivity.this, AddMeetingMemberActivity.class);
                    startActivityForResult(intent, CODE_ADD_MEMBER);
                } else {
                    // The adapter maps grid position p to list index p - 1.
                    MeetingMember member = gridAdapter.getItem(position);
                    // 操作成员
                    if (member != null) {
                        // Remembered so the popup's button listener knows which member to act on.
                        currentClick = member;
                        showPopupWindow(member);
                    }
                }
            }
        });
    }

    /**
     * 初始化会议主持人和成员信息
     */
    private void initData() {
        Intent intent = getIntent();
        callAction = intent.getAction();
        
        // When the host is missing, initData returns below before loading the list, so the grid
        // stays empty.
        host = intent.getParcelableExtra(EXTRA_HOST);
        ArrayList<MeetingMember> list = intent.getParcelableArrayListExtra(EXTRA_LIST);
        if (ACTION_VOICE.equals(callAction)) {
        	smallRemoteLayout.setVisibility(View.INVISIBLE);
        	smallRemoteTextureView.setVisibility(View.INVISIBLE);
        	localTextureView.setVisibility(View.INVISIBLE);
        } else {
        	smallRemoteLayout.setVisibility(View.VISIBLE);
        	smallRemoteTextureView.setVisibility(View.VISIBLE);
        	localTextureView.setVisibility(View.VISIBLE);
        }
        if (host == null) {
        	return;
        } else {
        	// The host starts as the main sender that handleSource later replaces.
        	mainSend = host;
        }

        String hostName = host.getName();
        if (hostName == null) {
            // Falls back to the phone number when the host has no name.
            hostName = host.getTel();
        }

        if (hostName != null) {
        	hostTextView.setText(getResources().getString(R.string.meeting_text_host, hostName));

            String str;
            // The circle shows the last two characters, e.g. "abcd" gives "cd".
            if (hostName.length() > 2) {
                str = hostName.substring(hostName.length() - 2, hostName.length());
            } else {
                str = hostName;
            }
            hostCircleGridItem.setShortName(str);
        }

        gridAdapter.addItems(list);
        gridAdapter.notifyDataSetChanged();
    }

    // 点击挂断会议按钮
    private void onHangUpClick() {
        // No session yet: leave without hanging up; a host must confirm, and any other participant
        // hangs up at once.
        if (sipSession == null) {
            back();
        } else if (sipSession.isHost()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogTheme);
            builder.setTitle("确定退出会场？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hangUpMeeting();
                    back();
                }
            });
            builder.setNegativeButton("取消", null);
            builder.show();

        } else {
        	hangUpMeeting();
            back();
        }
    }
    
	/**
	 * Order: ask the manager to hang up, tear down video, then stop the meeting in the SIP
	 * context.
	 */
	private void hangUpMeeting() {
		meetingManager.hangUpMeeting();
        sipContext.getVideoManager().destroy();
        sipContext.meetingStop();
	}


    /**
     * 通话时间
     */
    public static final SimpleDateFormat durationMinuteFormat = new SimpleDateFormat("mm:ss", Locale.CHINA);

    public static final SimpleDateFormat durationHourFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);

    // 时长按 GMT 格式化，避免本地时区偏移
    static {
        durationMinuteFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        durationHourFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    
    private Timer mTimerInCall;
    
    /**
     * Runs on the Timer's background thread once per second after processInCall schedules it.
     */
    private TimerTask callTimerTask = new TimerTask() {
		 @Override
		 public void run() {
			 updateTimeView();
		 }
	};
    
    private void updateTimeView() {
		 try {
			 if (sipSession == null) {
				 return;
			 }
			 // Elapsed time since session start: start 10:00:00 and now 10:01:15 gives 75,000 ms,
			 // shown as "01:15"; above 3,600,000 ms the HH:mm:ss format is used.
			 final Date duration = new Date(new Date().getTime() - sipSession.getStartTime());
			 // The TextView is updated on the UI thread because the timer thread must not touch
			 // views.
			 runOnUiThread(new Runnable() {
				 @Override
				 public void run() {
					 try {
						 if (duration.getTime() > 60 * 60 * 1000) {
							 timeTextView.setText(durationHourFormat.format(duration));
						 } else {
							 timeTextView.setText(durationMinuteFormat.format(duration));
						 }
					 } catch (Exception ex) {
						 ex.printStackTrace();
					 }
				 }
			 });
		 } catch (Exception ex) {
			 ex.printStackTrace();
		 }
	 }
    
    /**
     * Copied from the session's start time in processInCall; written as the record's start in
     * onDestroy.
     */
    private long startTime = 0;

    private void showPopupWindow(MeetingMember member) {
        // The popup is built once and then reused for every member tap.
        if (popupWindow == null) {
            popupWindow = new MeetPopupWindow(this);
            popupWindow.setOnClickListener(memberClickListener);
        }
        popupWindow.showPopupWindow(gridView, member);
    }
    
    private MeetingMember currentClick = null;

    private View.OnClickListener meetingClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.btn_exit:
                    onHangUpClick();
                    break;
                case R.id.iv_all_audience:
                	meetingManager.sendAllAudience();
                    break;
            }
        }
    };

    private View.OnClickListener memberClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	// Popup buttons do nothing without a remembered member.
        	if (currentClick == null) {
        		ToastUtil.showToast(MeetingActivity.this, "没有选择要操作的成员");
        		return;
        	}
        	
            int id = v.getId();
            switch (id) {
                case R.id.tv_along:
                    // Each command passes the member's tel with its locally held flag or state, so
                    // the local copy must be kept current by the event handlers.
                    meetingManager.alongCall(currentClick.getTel(), currentClick.isAlong());
                    break;
                case R.id.tv_move_out:
                    moveOut(currentClick);
                    break;
                case R.id.tv_hang_up:
                	meetingManager.hangup(currentClick.getState(), currentClick.getTel());
                    break;
                case R.id.tv_follow:
                	meetingManager.sendFollow(currentClick.getTel(), currentClick.isFollow());
                    break;
                case R.id.tv_recall:
                	meetingManager.reCall(currentClick.getState(), currentClick.getTel());
                    break;
                case R.id.tv_audience:
                	meetingManager.sendAudience(currentClick.getTel(), currentClick.isAudience());
                    break;
                case R.id.tv_look_video:
                	meetingManager.sendLookVideo(currentClick.getTel(), currentClick.isLookVideo());
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only successful results of the add-member request are handled; data is read only in that
        // case.
        if (resultCode == RESULT_OK) {
            if (requestCode == CODE_ADD_MEMBER) {
                List<MeetingMember> members = data.getParcelableArrayListExtra(AddMeetingMemberActivity.EXTRA_ARGS);
                if (members != null && members.size() > 0) {
                    for (MeetingMember member : members) {
                        // Tels already in the grid are skipped; new members are invited at once
                        // only if connected, otherwise handleConnected invites every grid member
                        // later.
                        if (gridAdapter.getItemByTel(member.getTel()) == null) {
                            gridAdapter.insertItem(member);

                            if (sipSession != null) {
                                sipSession.getMeetingMembers().add(member.getTel());
                                sipSession.sendMeetingConReq(SipMeetingMessageTypes.JoinMeet, member.getTel());
                            }
                        }
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // While in a meeting, back goes through the hang-up flow instead of closing directly.
        if (sipSession != null) {
            onHangUpClick();
        } else {
            super.onBackPressed();
        }
    }

	@Override
	public void handleJoin(List<String> tels) {
		for (String tel : tels) {
			// The own number is skipped; each other tel is added or updated via joinMeeting and
			// announced by the username from the shared call-info map.
			if (!tel.equals(pstnNum)) {
				joinMeeting(tel);
				String username = SIPUtil.instance.getAllCallInfo().get(tel).get("username");
				notifyTextView.setText(username + "加入会场");
			}
		}
		gridAdapter.notifyDataSetChanged();
	}

	@Override
	public void handleLeave(List<String> tels) {
		for (String tel : tels) {
			// Empty tels are ignored; leaving members are only marked Leave and stay in the grid
			// until moveOut removes them.
			if (!TextUtils.isEmpty(tel)) {
				MeetingMember member = gridAdapter.getItemByTel(tel);
				if (member != null) {
					member.setState(SipMeetingMessageState.Leave);
					StringBuilder temp = new StringBuilder();
					if (member.getMemberType() == SipMeetingMemberType.Dial) {
						// Dial members are announced by the last five digits, e.g. "13812345678"
						// gives "45678".
						if (tel.length() > 5) {
							temp.append(tel.substring(tel.length() - 5));
						} else {
							temp.append(tel);
						}
					} else {
						temp.append(member.getName());
					}
					temp.append("离开会场");
					notifyTextView.setText(temp.toString());
				}
			}
		}
		gridAdapter.notifyDataSetChanged();
	}

	private MeetingMember mainSend;// 主发言人

	@Override
	public void handleSource(String tel) {
		// The previous main sender drops back to Speaking and stops sending video, and the new one
		// is marked SENDVIDEO; the host is checked separately because it is not in the grid.
		MeetingMember itemByTel = gridAdapter.getItemByTel(tel);
		if (itemByTel != null) {
			if (mainSend != null) {
				mainSend.setState(SipMeetingMessageState.Speaking);
				mainSend.cancelSendVideo();
			}
			
			itemByTel.setState(SipMeetingMessageState.SENDVIDEO);
			mainSend = itemByTel;
		} else if (host != null && host.getTel().equals(tel)) {
			mainSend.setState(SipMeetingMessageState.Speaking);
			mainSend.cancelSendVideo();
			
			host.setState(SipMeetingMessageState.SENDVIDEO);
			mainSend = host;
		}
		gridAdapter.notifyDataSetChanged();
	}

	@Override
	public void handleAllLocked(boolean lock) {
	}

	@Override
	public void handleAllAudience(boolean audience, List<String> tels) {
		// The icon's selected state mirrors the all-audience flag.
		allAudienceImageView.setSelected(audience);
		
		for(String tel: tels) {
			MeetingMember item = gridAdapter.getItemByTel(tel);
			if (item != null) {
				if (audience) {
					// Setting audience leaves members already in audience or along mode untouched;
					// clearing it returns audience members to Speaking.
					if (!item.isAudience() && !item.isAlong()) {
						item.setState(SipMeetingMessageState.Audience);
					}
				} else if (item.isAudience()){
					item.setState(SipMeetingMessageState.Speaking);
				}
			}
		}
		gridAdapter.notifyDataSetChanged();
	}

	@Override
	public void handleLookVideo(String me, String other) {
		// The member tel me stops looking at video; other becomes LOOKVIDEO unless it is the main
		// sender, which keeps SENDVIDEO.
		MeetingMember itemByTel = gridAdapter.getItemByTel(me);
		if (itemByTel != null) {
			itemByTel.cancelLookVideo();
		} 
		itemByTel = gridAdapter.getItemByTel(other);
		if (itemByTel != null) {
			if (itemByTel == mainSend) {
				itemByTel.setState(SipMeetingMessageState.SENDVIDEO);
			} else {
				itemByTel.setState(SipMeetingMessageState.LOOKVIDEO);
			}
		} 
		gridAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void handleMemberStateChange(String tel, boolean video,
			Integer vLevel, SipMeetingMessageState state) {
		if (tel != null && !TextUtils.isEmpty(tel)) {
			MeetingMember member = gridAdapter.getItemByTel(tel);
			if (member != null) {
				member.setVideo(video);
				// A null vLevel keeps the member's current level.
				if (vLevel != null) {
					member.setvLevel(vLevel);
				}
				member.setState(state);
			}
		}
		gridAdapter.notifyDataSetChanged();
	}

	@Override
	public void handleConnected(SipSession session) {
		// The session is stored first, since processInCall and the join loop below rely on it.
		sipSession = session;
		processInCall();
		timeTextView.setVisibility(View.VISIBLE);
		notifyTextView.setVisibility(View.VISIBLE);
		gridView.setVisibility(View.VISIBLE);
		
		sipContext.getVideoManager().startSocket();
		if (host != null) {
			notifyTextView.setText((host.getName() == null ? "" : host.getName()) + " 成功建立会场");
		}
		
		if (sipSession != null) {
			// Invites every member in the grid, including those added before the meeting
			// connected.
			for (MeetingMember item : gridAdapter.getItems()) {
				sipSession.getMeetingMembers().add(item.getTel());
				sipSession.sendMeetingConReq(SipMeetingMessageTypes.JoinMeet, item.getTel());
			}
		} else {
			ToastUtil.showToast(MeetingActivity.this, "会场建立失败");
		}
	}

	@Override
	public void handleTerminated() {
		// Stops the duration timer; back is posted to the UI thread.
		mTimerInCall.cancel();
		runOnUiThread(new Runnable() {
			 @Override
			 public void run() {
				 back();
			 }
		});
	}
	
	private void processInCall() {
		if (sipSession != null) {
			sipSession.setMicrophoneMute(false);
			// An existing start time is kept, so the shown duration counts from the first
			// connection.
			if (sipSession.getStartTime() == 0) {
				sipSession.setStartTime(new Date().getTime());
			}
			startTime = sipSession.getStartTime();
			try {
				// Timer.schedule throws if the timer is cancelled or the task already scheduled;
				// such errors are swallowed here.
				mTimerInCall.schedule(callTimerTask, 0, 1000);
			} catch (Exception e) {
			}
		}
	}
	
	public	void joinMeeting(String tel) {
		
		// Builds a member from the call info for this tel; updateItem copies only the state onto
		// an existing entry, otherwise inserts it.
		Map<String, Map<String, String>> infos = SIPUtil.instance.getAllCallInfo();
		MeetingMember item = new MeetingMember(infos.get(tel));
		item.setState(SipMeetingMessageState.MeetTalk);
		
		gridAdapter.updateItem(item);
	}

	/**
	 * 踢出会议
	 * 
	 * @param leaveMember
	 */
	private void moveOut(MeetingMember leaveMember) {
		if (sipSession != null) {
			// Only members already in leave state are removed; others stay in the grid.
			if (leaveMember.isLeave()) {
				gridAdapter.remove(leaveMember);
			}
		} else {
			ToastUtil.showToast(this, "会议异常");
		}
	}
}
