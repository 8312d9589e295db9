/*
 * Parses a raw SIP message into its first line, its header lines and its SDP body lines. It then
 * decides from the direction and the content whether the SDP needs rewriting, and rebuilds the
 * text with changed media lines. The constructor fills the three lists and the flags. Callers then
 * use handleSendSdp, handleAudioSdp, handleRecvSdp or checkRecvAudioSdp, and each of these edits
 * msgBody in place. The receiving methods publish the remote media port and address through static
 * fields of SCEndPoint. Each rebuild first recomputes Content-Length so the header matches the
 * CRLF-terminated body it writes.
 */
package cn.jaldevel.sc_sip.sipsdp;

import android.util.Log;

import cn.jaldevel.sc_sip.app.SCEndPoint;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.pjsip.socket.UdpSocket;

public class MessageObj {
	public ArrayList<String> msgHeader;
	public ArrayList<String> msgBody;
	public ArrayList<String> titleLine;
	/**
	 * Stays false until handleRecvSdp finds an m=video line or a caller sets it. handleSendSdp
	 * appends the local video lines only when it is true.
	 */
	public boolean isVideo = false;
	public boolean isNeedChangeSdpStr = false;
	public boolean isAudioChangeSdpStr = false;
	
    public MessageObj(String msg, boolean isSend){
    	// Only the text between the first and second blank line becomes the body; anything after a
    	// second blank line is dropped. With fewer than two parts, all three lists stay null and
    	// the handle methods return an empty buffer.
    	String[] parts = msg.split("\r\n\r\n");
		
    	if(parts.length >= 2){
    		String headerStr = parts[0];
    		String bodyStr = parts[1];
    		titleLine = new ArrayList<String>();
    		msgHeader = new ArrayList<String>();
    		msgBody = new ArrayList<String>();
    		
    		String[]headerLines =  headerStr.split("\r\n");
    		String[]bodyLines = bodyStr.split("\r\n");
    		
    		// A header of two lines or fewer returns with empty lists, so titleLine has no
    		// element; the handle methods then stop at their empty-body check.
    		if(headerLines.length <= 2){
    			isNeedChangeSdpStr = false;
    			return;
    		}
    		
    		for(int i = 0; i < headerLines.length; i++){
    			if(i == 0)
    				titleLine.add(headerLines[0]);
    			else
    				msgHeader.add(headerLines[i]);
    		}
    		for(int i = 0; i < bodyLines.length; i++){
    				msgBody.add(bodyLines[i]);
    		}
    		//判断将要重写sdp中负载的数据
    		if(isSend && (titleLine.get(0).contains("INVITE") || titleLine.get(0).startsWith("SIP/2.0 200"))){
    			isAudioChangeSdpStr = true;
    		}
    		if(isSend && SCEndPoint.isVideoCall && (titleLine.get(0).contains("INVITE") || titleLine.get(0).startsWith("SIP/2.0 200"))){
    			isNeedChangeSdpStr = true;
    		}
    		// Incoming messages are flagged by content instead, whenever any body line holds
    		// m=audio or m=video.
    		if(!isSend){
    			for(String item : msgBody){
    				if(item.contains("m=audio")){
		    			isAudioChangeSdpStr = true;
		    			break;
    				}
    			}
    		}
    		if(!isSend){
    			for(String item : msgBody){
    				if(item.contains("m=video")){
		    			isNeedChangeSdpStr = true;
		    			break;
    				}
    			}
    		}
    	}else{
    		isNeedChangeSdpStr = false;
    	}
    }
	//重写video 协议
    public StringBuffer handleSendSdp(boolean isUDP){
    	StringBuffer sendMsg = new StringBuffer("");
		 
    	if(msgBody == null || msgBody.size() == 0)
    		return sendMsg;
    	
    	//第一行
    	sendMsg = new StringBuffer(titleLine.get(0) + "\r\n");
    	
    	//构造sdp
    	if(isVideo){
    		//构造添加sdp
        	buildLocalSdp(isUDP, msgBody);
    		//改变content-len
    		changeContentLen();
    	}
    	// The headers are written after buildLocalSdp and changeContentLen, so the emitted
    	// Content-Length already counts the appended video lines.
    	for(int i = 0; i < msgHeader.size(); i++){
        	sendMsg.append(msgHeader.get(i) + "\r\n");
    	}
    	
    	// This empty line is the header/body separator that the constructor splits on.
    	sendMsg.append("\r\n");

    	for(int i = 0; i < msgBody.size(); i++){
        	sendMsg.append(msgBody.get(i) + "\r\n");
    	}
    	return sendMsg;
    }
    
    public StringBuffer handleRecvSdp(){
    	StringBuffer recvMsg = new StringBuffer("");

    	if(msgBody == null || msgBody.size() == 0){   	
    		return recvMsg;
    	}
  

    	recvMsg.append(titleLine.get(0) + "\r\n");

    	
    	// pos records the index of the m=video line. count ends the scan after two matching lines,
    	// whichever of m=video or c=IN IP4 they are.
    	int pos = -1;
    	int count = 0;
    	
    	//获取port and ip
    	for(int i = 0; i < msgBody.size(); i++){
    		String item = msgBody.get(i);
    		
    		if(item.contains("m=video")){
    			isVideo = true;
    			count++;
    			// Example: "m=video 10052 RTP/AVP 98" splits to " 10052 " and parses to 10052; a
    			// non-numeric port throws NumberFormatException.
    			SCEndPoint.videoPort = Integer.parseInt(item.split("m=video")[1].split("RTP/AVP")[0].trim());
    			pos = i;
    		}
    		if(item.contains("c=IN IP4")){
    			count++;
    			SCEndPoint.videoAddr = item.split("c=IN IP4")[1].trim();
    		}
    		if(count ==2)
    			break;
    	}
    	
    	// Removing at pos len−pos times drops the m=video line and every line after it, so the
    	// rebuilt message carries no video section.
    	if(pos != -1){
	    	int len = msgBody.size();
			for(int k = pos; k < len; k++){
				msgBody.remove(pos);
			}
    	}

		if(isVideo){
			changeContentLen();
		}

	    	for(int i = 0; i < msgHeader.size(); i++){
	        	recvMsg.append(msgHeader.get(i) + "\r\n");
	    	}
	    	
	    	recvMsg.append("\r\n");

	    	for(int i = 0; i < msgBody.size(); i++){
	        	recvMsg.append(msgBody.get(i) + "\r\n");
	    	}

    	return recvMsg;
    }
    
    /**
     * Requires msgBody to be non-null, which holds only when the constructor found a blank-line
     * separator. Like handleRecvSdp, it stops after two matches and stores the audio port and
     * address in SCEndPoint.
     */
    public void checkRecvAudioSdp(){
    	int count = 0;
    	
    	//获取port and ip
    	for(int i = 0; i < msgBody.size(); i++){
    		String item = msgBody.get(i);
    		if(item.contains("m=audio")){
    			count++;
    			SCEndPoint.audioTcpPort = Integer.parseInt(item.split("m=audio")[1].split("RTP/AVP")[0].trim());
    		}
    		if(item.contains("c=IN IP4")){
    			count++;
    			SCEndPoint.audioTcpAddr = item.split("c=IN IP4")[1].trim();
    		}
    		if(count ==2){
    			break;
    		}
    	}
    }
    
    //重写audio 协议中的a
    public StringBuffer handleAudioSdp(boolean isUDP){
    	// Unlike handleSendSdp, this always appends the a=pro line and recomputes Content-Length.
    	StringBuffer sendMsg = new StringBuffer("");
    	
    	if(msgBody == null || msgBody.size() == 0)
    		return sendMsg;
    	
    	//第一行
    	sendMsg = new StringBuffer(titleLine.get(0) + "\r\n");
    	
    	//构造sdp
    	buildAudioLocalSdp(isUDP, msgBody);
    	
		//改变content-len
		changeContentLen();
    	
    	for(int i = 0; i < msgHeader.size(); i++){
        	sendMsg.append(msgHeader.get(i) + "\r\n");
    	}
    	
    	sendMsg.append("\r\n");

    	for(int i = 0; i < msgBody.size(); i++){
        	sendMsg.append(msgBody.get(i) + "\r\n");
    	}
    	
    	return sendMsg;
    }
    
    private void buildAudioLocalSdp(boolean isUDP, ArrayList<String> msgBody) {
    	String aStr = "";
		if (isUDP)
			aStr = "a=pro:udp";
		else
			aStr = "a=pro:tcp";
		
		msgBody.add(aStr);
	}
	
    private void buildLocalSdp(boolean isUDP, ArrayList<String> msgBody) {
		// In TCP mode the port stays 10052 with no probing.
		int defaultPort = 10052;
		if (isUDP) {
			// look for a local UDP port that can be bound, otherwise keep the default
			int port = 10052;
			// Candidates are 10052, 10054 and so on, always even. The first port that
			// UdpSocket.bindLocalPort accepts below 65535 is used; otherwise 10052 is kept.
			do {
				if (UdpSocket.bindLocalPort(port)) {
					defaultPort = port;
					break;
				}
				port+=2;
			} while (port < 65535);
		}
		msgBody.add("m=video " + defaultPort + " RTP/AVP 98");
		msgBody.add("c=IN IP4 " + getHostIP());
		msgBody.add("b=TIAS:2048000");
		msgBody.add("a=sendrecv");
    	msgBody.add("a=rtpmap:98 H264/90000 ");
		String aStr = "";
		if (isUDP)
			aStr = "a=pro:udp";
		else
			aStr = "a=pro:tcp";
		msgBody.add(aStr);
	}
    
	//改变content-len
	 private void changeContentLen(){
		 // Each body line counts its characters plus 2 for the CRLF the rebuild appends. For
		 // example, "v=0" and "a=pro:udp" give 5 + 11 = 16. Every header containing Content-Length
		 // is replaced.
		 int total_len = 0; 
		 
		 for(int i = 0; i < msgBody.size(); i++){
			 total_len += (msgBody.get(i).length() + 2);
		 }
		 
		 for(int i = 0; i < msgHeader.size(); i++){
			 if(msgHeader.get(i).contains("Content-Length")){
				 msgHeader.set(i,"Content-Length: " + total_len);
			 }
		 }
	 }
	 public static String getHostIP() {
		 
	        String hostIp = null;
	        try {
	            Enumeration nis = NetworkInterface.getNetworkInterfaces();
	            InetAddress ia = null;
	            // The outer loop ends once an address is chosen; the inner break only leaves the
	            // current interface.
	            while (hostIp == null && nis.hasMoreElements()) {
	                NetworkInterface ni = (NetworkInterface) nis.nextElement();
	                Enumeration<InetAddress> ias = ni.getInetAddresses();
	                while (ias.hasMoreElements()) {
	                    ia = ias.nextElement();
	                    if (ia instanceof Inet6Address) {
	                        continue;// skip ipv6
	                    }
	                    String ip = ia.getHostAddress();
	                    // 过滤掉127.0.0.1
	                    if (!"127.0.0.1".equals(ip)) {
	                        hostIp = ia.getHostAddress();
	                        break;
	                    }
	                }
	            }
	        } catch (SocketException e) {
	            Log.i("MessageObj", "SocketException"+ e.getMessage());
	            e.printStackTrace();
	        }
	        return hostIp;
	    }
}
