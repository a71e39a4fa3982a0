/*
 * Binds the goods list reply. A page is a list of DataBean rows, each with an integer id plus a
 * name, price and time kept as strings.
 */
package com.pelvador.cantonfair.data;

import java.util.List;

/**
 * One page of the goods of a broadcast (api/livegood/list).
 */
public class GoodsListResponse {
    /**
     * Null when the reply has no data; ProDialog.setData ends loading on a null or empty later
     * page.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {
        private int bcgId;
        private String name;
        /**
         * Kept as text and shown as-is by ProDialog, so any currency sign or decimal format comes
         * from the server.
         */
        private String price;
        // seconds the good stays on screen when pushed
        private String time;

        public int getBcgId() {
            return bcgId;
        }

        public void setBcgId(int bcgId) {
            this.bcgId = bcgId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }
    }
}
