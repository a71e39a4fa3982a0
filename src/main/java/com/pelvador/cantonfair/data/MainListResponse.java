/*
 * Binds the broadcast list reply. A page holds DataBean rows, each with its id, title, cover, show
 * time, status, status text and labels, all filled through the setters by JSON binding.
 */
package com.pelvador.cantonfair.data;

import java.util.List;

/**
 * One page of the seller's broadcasts (api/inav/list).
 */
public class MainListResponse {
    /**
     * Null when the reply carries no data, so readers check it before iterating.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {
        /**
         * The id is a string, not a number, and is compared with equals.
         */
        private String ilId;
        private String title;
        private String cover;
        private String showTime;
        // 1 直播中, 2 已结束, 其他 未开始
        private int broadcastStatus;
        /**
         * A label made by the server next to the number. The two are set independently, and
         * nothing here keeps them in step.
         */
        private String broadcastStatusStr;
        /**
         * May be null when the reply has no labels; each LabelBean carries only a name.
         */
        private List<LabelBean> label;

        public String getIlId() {
            return ilId;
        }

        public void setIlId(String ilId) {
            this.ilId = ilId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getCover() {
            return cover;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }

        public String getShowTime() {
            return showTime;
        }

        public void setShowTime(String showTime) {
            this.showTime = showTime;
        }

        /**
         * Reads 0 when the field is missing, and 0 falls under the not-started case of the rule
         * above.
         */
        public int getBroadcastStatus() {
            return broadcastStatus;
        }

        public void setBroadcastStatus(int broadcastStatus) {
            this.broadcastStatus = broadcastStatus;
        }

        public String getBroadcastStatusStr() {
            return broadcastStatusStr;
        }

        public void setBroadcastStatusStr(String broadcastStatusStr) {
            this.broadcastStatusStr = broadcastStatusStr;
        }

        public List<LabelBean> getLabel() {
            return label;
        }

        public void setLabel(List<LabelBean> label) {
            this.label = label;
        }

        public static class LabelBean {
            private String name;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
        }
    }
}
