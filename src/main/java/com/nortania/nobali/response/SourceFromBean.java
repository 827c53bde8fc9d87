/*
 * Holds a public list of SourceItem entries next to the inherited status fields; each entry is
 * four private Strings behind plain getters and setters.
 */
package com.nortania.nobali.response;

import java.util.List;

public class SourceFromBean extends BaseResponse{

    /**
     * Public and uninitialized, so null until assigned.
     */
    public List<SourceItem> data;

    public static class SourceItem {
        private String channelShort;
        private String id;
        private String nameAndShort;
        private String channelName;

        public String getChannelShort() {
            return channelShort;
        }

        public void setChannelShort(String channelShort) {
            this.channelShort = channelShort;
        }

        public String getNameAndShort() {
            return nameAndShort;
        }

        public void setNameAndShort(String nameAndShort) {
            this.nameAndShort = nameAndShort;
        }

        public String getChannelName() {
            return channelName;
        }

        public void setChannelName(String channelName) {
            this.channelName = channelName;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Prints in the order channelShort, nameAndShort, channelName, id, which differs from the
         * declaration order; id 3 and channelShort ab with the rest unset give
         * SourceItem{channelShort='ab', nameAndShort='null', channelName='null', id='3'}.
         */
        @Override
        public String toString() {
            return "SourceItem{" +
                    "channelShort='" + channelShort + '\'' +
                    ", nameAndShort='" + nameAndShort + '\'' +
                    ", channelName='" + channelName + '\'' +
                    ", id='" + id + '\'' +
                    '}';
        }
    }
}
