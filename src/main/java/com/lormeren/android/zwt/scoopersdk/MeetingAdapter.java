/*
 * Backs the meeting grid with an ordered member list plus a tel-keyed map, which every mutator
 * keeps in step. List order is display order and the map gives lookup by phone number. Position 0
 * is a fixed "add" cell, so member positions are list indices plus one. Inserting keeps one member
 * per tel, except that a Dial entry gives way to a non-Dial member with the same tel.
 */
package com.lormeren.android.zwt.scoopersdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.jaldevel.sc_sip.meeting.SipMeetingMessageState;

import com.lormeren.android.zwt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeetingAdapter extends BaseAdapter {
	
	/**
	 * Display order; must hold exactly the members stored in telMap.
	 */
	private List<MeetingMember> list = new ArrayList<MeetingMember>();
	private Map<String, MeetingMember> telMap = new HashMap<String, MeetingMember>();

    private Context context;

    public MeetingAdapter(Context context) {
        this.context = context;
    }
    
    public void insertItem(int index, MeetingMember member) {
    	if (member == null) {
    		return;
    	}
    	
    	// Duplicate tel: a Dial entry is replaced by a non-Dial member; in every other case the
    	// new member is dropped.
    	if (telMap.containsKey(member.getTel())) {
    		MeetingMember temp = telMap.get(member.getTel());
    		if (temp.getMemberType() == SipMeetingMemberType.Dial && member.getMemberType() != SipMeetingMemberType.Dial) {
    			list.remove(temp);
    		} else {
    			return;
    		}
    	}
    	
    	// An out-of-range index appends; insertItem(item) passes -1 for this, so a replaced Dial
    	// entry moves to the end.
    	if (index >= 0 && index < list.size()) {
    		list.add(index, member);
    		telMap.put(member.getTel(), member);
    	} else {
    		list.add(member);
    		telMap.put(member.getTel(), member);
    	}
    }
    public void insertItem(MeetingMember item) {
    	insertItem(-1, item);
    }
    public List<MeetingMember> getItems() {
		return list;
    }
    
    public void addItems(List<MeetingMember> items) {
    	if(items == null) {
    		return;
    	}
    	
    	for(MeetingMember item: items) {
    		insertItem(item);
    	}
    }
    
    public void updateItem(MeetingMember item) {
    	// For a known tel only the state is copied onto the existing member; all other fields of
    	// item are ignored.
    	if (telMap.containsKey(item.getTel())) {
    		telMap.get(item.getTel()).setState(item.getState());
    	} else {
    		insertItem(item);
    	}
    	notifyDataSetChanged();
    }
    
    public MeetingMember getItemByTel(String tel) {
    	if (tel == null) {
    		return null;
    	}
    	
    	if (telMap.containsKey(tel)) {
    		return telMap.get(tel);
    	} else {
    		return null;
    	}
    }
    
    public void remove(MeetingMember leaveMember) {
    	// Removes the same object if present, otherwise the entry stored under the same tel.
    	if (list.contains(leaveMember)) {
    		list.remove(leaveMember);
    		telMap.remove(leaveMember.getTel());
    	} else if (telMap.containsKey(leaveMember.getTel())) {
			MeetingMember temp = telMap.get(leaveMember.getTel());
			list.remove(temp);
			telMap.remove(leaveMember.getTel());
		}
    	notifyDataSetChanged();
	}

    @Override
    public int getCount() {
        // One extra cell for the "add" button at position 0.
        return list.size() + 1;
    }
    
    @Override
    public MeetingMember getItem(int position) {
    	// Position 0 and out-of-range positions give null; position p maps to list index p - 1.
    	if (position > 0 && position < getCount()) {
    		return list.get(position - 1);
    	} else {
    		return null;
    	}
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused, so setupView must reset every attribute it sets.
        if (convertView == null) {
            convertView = new CircleGridItem(context);
        }
        setupView(position, (CircleGridItem) convertView);
        return convertView;
    }

    private void setupView(int position, CircleGridItem circleGridItem) {
        if (position == 0) {
            circleGridItem.setCircleImageResource(R.drawable.icon_meeting_add_host);
            circleGridItem.setName("添加");
            circleGridItem.setNameColor(context.getResources().getColor(R.color.white));
            circleGridItem.setShortName("");
            circleGridItem.setChecked(false);
        } else {
            MeetingMember member = getItem(position);

            circleGridItem.setNameColor(context.getResources().getColor(R.color.white));

            String name = member.getName();

            circleGridItem.setName(name);

            // Label order: waiting or ringing, then leave, then call failure, else the short name;
            // audience and look-video below then replace it with an icon and an empty label.
            if (member.getState() == SipMeetingMessageState.Waiting || member.isCallstRing()) {
                circleGridItem.setShortName(R.string.meeting_state_waiting);
            } else if (member.isLeave()) {
                circleGridItem.setShortName(R.string.meeting_state_leave);
            } else if (member.isCallstFail()) {
                circleGridItem.setShortName(R.string.meeting_state_call_fail);
            } else {
                circleGridItem.setShortName(getShortName(name));
            }

            if (member.isAudience()) {
            	circleGridItem.setCircleImageResource(R.drawable.icon_meeting_all_audience_on);
            	circleGridItem.setShortName("");
            } else if (member.isLookVideo()) {
            	circleGridItem.setCircleImageResource(R.drawable.icon_meeting_all_follow_on);
            	circleGridItem.setShortName("");
            } else {
            	circleGridItem.setColor(member.getColor());
            }

            if (member.isFollow()) {
            	circleGridItem.setChecked(true);
            } else {
            	circleGridItem.setChecked(false);
            }
        }
    }

    private String getShortName(String name) {
    	// Keeps the last two characters, e.g. "abcd" gives "cd"; shorter names pass unchanged.
    	if (name.length() > 2) {
            name = name.substring(name.length() - 2, name.length());
        }
        return name;
    }
}
