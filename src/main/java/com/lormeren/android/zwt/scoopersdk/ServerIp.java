/*
 * Holds server connection details in four independent sections, whiteboard, sip, basic and appMsg,
 * as a tree of plain getter/setter classes with no logic or validation. Three of the sections
 * share one layout: a data object with addresses, an accountStateVo object with account status,
 * and actived and online flags. The basic section holds its address pairs directly. Nothing here
 * reads or checks the values, so each caller decides what a null section or field means. Ports are
 * kept as Strings, so a caller that needs a number must parse them and handle text that is not
 * numeric.
 */
package com.lormeren.android.zwt.scoopersdk;

public class ServerIp {


    /**
     * Each section stays null until its setter is called. The getters return the stored object
     * itself, so a change made through one shows up here too.
     */
    private WhiteboardBean whiteboard;
    private SipBean sip;
    private BasicBean basic;
    private AppMsgBean appMsg;

    public WhiteboardBean getWhiteboard() {
        return whiteboard;
    }

    public void setWhiteboard(WhiteboardBean whiteboard) {
        this.whiteboard = whiteboard;
    }

    public SipBean getSip() {
        return sip;
    }

    /**
     * Replaces the whole section. Passing null removes it, and getSip then returns null.
     */
    public void setSip(SipBean sip) {
        this.sip = sip;
    }

    public BasicBean getBasic() {
        return basic;
    }

    public void setBasic(BasicBean basic) {
        this.basic = basic;
    }

    public AppMsgBean getAppMsg() {
        return appMsg;
    }

    public void setAppMsg(AppMsgBean appMsg) {
        this.appMsg = appMsg;
    }

    /**
     * Whiteboard section: the address is in data and the account status in accountStateVo. The two
     * booleans default to false until they are set.
     */
    public static class WhiteboardBean {

        private DataBean data;
        private AccountStateVoBean accountStateVo;
        /**
         * A boolean here, while the account status class below keeps a field of the same name as
         * an int; they are separate values and nothing here links them.
         */
        private boolean actived;
        private boolean online;

        public DataBean getData() {
            return data;
        }

        public void setData(DataBean data) {
            this.data = data;
        }

        public AccountStateVoBean getAccountStateVo() {
            return accountStateVo;
        }

        public void setAccountStateVo(AccountStateVoBean accountStateVo) {
            this.accountStateVo = accountStateVo;
        }

        public boolean isActived() {
            return actived;
        }

        public void setActived(boolean actived) {
            this.actived = actived;
        }

        public boolean isOnline() {
            return online;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        /**
         * The whiteboard address as two Strings, both null until set; the port is not checked to
         * be numeric or in range.
         */
        public static class DataBean {

            private String whiteboardIp;
            private String whiteboardPort;

            public String getWhiteboardIp() {
                return whiteboardIp;
            }

            public void setWhiteboardIp(String whiteboardIp) {
                this.whiteboardIp = whiteboardIp;
            }

            public String getWhiteboardPort() {
                return whiteboardPort;
            }

            public void setWhiteboardPort(String whiteboardPort) {
                this.whiteboardPort = whiteboardPort;
            }
        }

        /**
         * Account status record. Its fields match AccountStateVoBeanX and AccountStateVoBeanXX one
         * for one, but the three are distinct types and cannot be assigned to one another.
         */
        public static class AccountStateVoBean {

            /**
             * modifyTime and lastOnline are kept as raw Strings with no format enforced, so
             * turning them into times is left to the caller.
             */
            private String modifyTime;
            /**
             * The int fields default to 0, and a reader cannot tell that apart from a stored 0.
             */
            private int id;
            private int accId;
            private String type;
            /**
             * An int, unlike the boolean actived on the enclosing section; any int value is
             * accepted.
             */
            private int actived;
            private String lastOnline;
            /**
             * Free-form String with no structure imposed here.
             */
            private String ext;

            public String getModifyTime() {
                return modifyTime;
            }

            public void setModifyTime(String modifyTime) {
                this.modifyTime = modifyTime;
            }

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public int getAccId() {
                return accId;
            }

            public void setAccId(int accId) {
                this.accId = accId;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public int getActived() {
                return actived;
            }

            public void setActived(int actived) {
                this.actived = actived;
            }

            public String getLastOnline() {
                return lastOnline;
            }

            public void setLastOnline(String lastOnline) {
                this.lastOnline = lastOnline;
            }

            public String getExt() {
                return ext;
            }

            public void setExt(String ext) {
                this.ext = ext;
            }
        }
    }

    /**
     * SIP section, with the same layout as the whiteboard section but its own nested types. Its
     * data carries sipTel, sipPwd and the address fields.
     */
    public static class SipBean {

        private DataBeanX data;
        private AccountStateVoBeanX accountStateVo;
        private boolean actived;
        private boolean online;

        public DataBeanX getData() {
            return data;
        }

        public void setData(DataBeanX data) {
            this.data = data;
        }

        public AccountStateVoBeanX getAccountStateVo() {
            return accountStateVo;
        }

        public void setAccountStateVo(AccountStateVoBeanX accountStateVo) {
            this.accountStateVo = accountStateVo;
        }

        public boolean isActived() {
            return actived;
        }

        public void setActived(boolean actived) {
            this.actived = actived;
        }

        public boolean isOnline() {
            return online;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        /**
         * Holds two host/port pairs, sipIp/sipPort and sbcIp/sbcPort, plus tlsPort, all as
         * Strings, and useSbc as an int. Nothing here picks a pair from useSbc; that is up to
         * whoever reads this object.
         */
        public static class DataBeanX {

            private String sipTel;
            /**
             * Kept as plain text in memory, and the getter hands out that same String.
             */
            private String sipPwd;
            /**
             * Defaults to 0 when never set. Any int is accepted, and it is not mapped to a boolean
             * here.
             */
            private int useSbc;
            private String sipIp;
            private String sipPort;
            private String sbcIp;
            private String sbcPort;
            private String tlsPort;

            public String getSipTel() {
                return sipTel;
            }

            public void setSipTel(String sipTel) {
                this.sipTel = sipTel;
            }

            public String getSipPwd() {
                return sipPwd;
            }

            public void setSipPwd(String sipPwd) {
                this.sipPwd = sipPwd;
            }

            public int getUseSbc() {
                return useSbc;
            }

            public void setUseSbc(int useSbc) {
                this.useSbc = useSbc;
            }

            public String getSipIp() {
                return sipIp;
            }

            public void setSipIp(String sipIp) {
                this.sipIp = sipIp;
            }

            public String getSipPort() {
                return sipPort;
            }

            public void setSipPort(String sipPort) {
                this.sipPort = sipPort;
            }

            public String getSbcIp() {
                return sbcIp;
            }

            public void setSbcIp(String sbcIp) {
                this.sbcIp = sbcIp;
            }

            public String getSbcPort() {
                return sbcPort;
            }

            public void setSbcPort(String sbcPort) {
                this.sbcPort = sbcPort;
            }

            public String getTlsPort() {
                return tlsPort;
            }

            public void setTlsPort(String tlsPort) {
                this.tlsPort = tlsPort;
            }
        }

        /**
         * Same fields and defaults as AccountStateVoBean: the time values are raw Strings and the
         * ints start at 0.
         */
        public static class AccountStateVoBeanX {

            private String modifyTime;
            private int id;
            private int accId;
            private String type;
            private int actived;
            private String lastOnline;
            private String ext;

            public String getModifyTime() {
                return modifyTime;
            }

            public void setModifyTime(String modifyTime) {
                this.modifyTime = modifyTime;
            }

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public int getAccId() {
                return accId;
            }

            public void setAccId(int accId) {
                this.accId = accId;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public int getActived() {
                return actived;
            }

            public void setActived(int actived) {
                this.actived = actived;
            }

            public String getLastOnline() {
                return lastOnline;
            }

            public void setLastOnline(String lastOnline) {
                this.lastOnline = lastOnline;
            }

            public String getExt() {
                return ext;
            }

            public void setExt(String ext) {
                this.ext = ext;
            }
        }
    }

    /**
     * Unlike the other three sections, basic has no data wrapper, no account status and no flags.
     * It carries two address pairs directly, apolloIp/apolloPort and msgQueueIp/msgQueuePort, all
     * Strings that stay null until set.
     */
    public static class BasicBean {

        private String apolloIp;
        private String apolloPort;
        private String msgQueueIp;
        private String msgQueuePort;

        public String getApolloIp() {
            return apolloIp;
        }

        public void setApolloIp(String apolloIp) {
            this.apolloIp = apolloIp;
        }

        public String getApolloPort() {
            return apolloPort;
        }

        public void setApolloPort(String apolloPort) {
            this.apolloPort = apolloPort;
        }

        public String getMsgQueueIp() {
            return msgQueueIp;
        }

        public void setMsgQueueIp(String msgQueueIp) {
            this.msgQueueIp = msgQueueIp;
        }

        public String getMsgQueuePort() {
            return msgQueuePort;
        }

        public void setMsgQueuePort(String msgQueuePort) {
            this.msgQueuePort = msgQueuePort;
        }
    }

    /**
     * Third section with the data, accountStateVo, actived and online layout. Its nested types
     * carry an XX suffix but match the whiteboard ones in shape.
     */
    public static class AppMsgBean {

        private DataBeanXX data;
        private AccountStateVoBeanXX accountStateVo;
        private boolean actived;
        private boolean online;

        public DataBeanXX getData() {
            return data;
        }

        public void setData(DataBeanXX data) {
            this.data = data;
        }

        public AccountStateVoBeanXX getAccountStateVo() {
            return accountStateVo;
        }

        public void setAccountStateVo(AccountStateVoBeanXX accountStateVo) {
            this.accountStateVo = accountStateVo;
        }

        public boolean isActived() {
            return actived;
        }

        public void setActived(boolean actived) {
            this.actived = actived;
        }

        public boolean isOnline() {
            return online;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        /**
         * The appMsg address pair, both Strings and both null until set; the port is not checked.
         */
        public static class DataBeanXX {

            private String appMsgIp;
            private String appMsgPort;

            public String getAppMsgIp() {
                return appMsgIp;
            }

            public void setAppMsgIp(String appMsgIp) {
                this.appMsgIp = appMsgIp;
            }

            public String getAppMsgPort() {
                return appMsgPort;
            }

            public void setAppMsgPort(String appMsgPort) {
                this.appMsgPort = appMsgPort;
            }
        }

        /**
         * Same fields and defaults as AccountStateVoBean, including the int actived that is kept
         * apart from the boolean on AppMsgBean.
         */
        public static class AccountStateVoBeanXX {

            private String modifyTime;
            private int id;
            private int accId;
            private String type;
            private int actived;
            private String lastOnline;
            private String ext;

            public String getModifyTime() {
                return modifyTime;
            }

            public void setModifyTime(String modifyTime) {
                this.modifyTime = modifyTime;
            }

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public int getAccId() {
                return accId;
            }

            public void setAccId(int accId) {
                this.accId = accId;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public int getActived() {
                return actived;
            }

            public void setActived(int actived) {
                this.actived = actived;
            }

            public String getLastOnline() {
                return lastOnline;
            }

            public void setLastOnline(String lastOnline) {
                this.lastOnline = lastOnline;
            }

            public String getExt() {
                return ext;
            }

            public void setExt(String ext) {
                this.ext = ext;
            }
        }
    }
}
