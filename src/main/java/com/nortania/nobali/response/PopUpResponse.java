/*
 * Holds one buttonInfo item, a list of activity items and one raffle item, all PopItemBean, next
 * to the inherited status fields. Each PopItemBean is a set of public Strings plus a JumpData
 * holding two Strings.
 */
package com.nortania.nobali.response;

import java.io.Serializable;
import java.util.List;

public class PopUpResponse extends BaseResponse {


    /**
     * Package-private fields; outside this package buttonInfo is read-only, while activity and
     * raffle also have setters.
     */
    PopItemBean buttonInfo;
    List<PopItemBean> activity;
    PopItemBean raffle;

    public PopItemBean getButtonInfo() {
        return buttonInfo;
    }

    public List<PopItemBean> getActivity() {
        return activity;
    }

    public void setActivity(List<PopItemBean> activity) {
        this.activity = activity;
    }

    public PopItemBean getRaffle() {
        return raffle;
    }

    public void setRaffle(PopItemBean raffle) {
        this.raffle = raffle;
    }

    public static class PopItemBean implements Serializable{
        public String imgUrl;
        public String type;
        public JumpData jumpUrl;
        public String sort;
        public String bigIcon;
        public String smallIcon;
        public String desc;
        public String title;
        public String content;

        /**
         * jumpUrl is appended unquoted through JumpData.toString, so a JumpData with share a and
         * detail b prints as jumpUrl=JumpData{share='a', detail='b'}, and a null jumpUrl prints
         * jumpUrl=null.
         */
        @Override
        public String toString() {
            return "PopItemBean{" +
                    "imgUrl='" + imgUrl + '\'' +
                    ", type='" + type + '\'' +
                    ", jumpUrl=" + jumpUrl +
                    ", sort='" + sort + '\'' +
                    ", bigIcon='" + bigIcon + '\'' +
                    ", smallIcon='" + smallIcon + '\'' +
                    ", desc='" + desc + '\'' +
                    ", title='" + title + '\'' +
                    ", content='" + content + '\'' +
                    '}';
        }
    }

    public static class JumpData implements Serializable{
        public String share;
        public String detail;

        @Override
        public String toString() {
            return "JumpData{" +
                    "share='" + share + '\'' +
                    ", detail='" + detail + '\'' +
                    '}';
        }
    }


}
