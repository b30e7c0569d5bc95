/*
 * A list of notifications as Gson reads it. Each entry carries its message, locale, link, image,
 * target object id and type, creation time and post id, all as strings.
 */
package com.garvonor.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Notifications {
    /**
     * This field has no annotation, so Gson matches it by its own name, "notifications"; it is
     * package-private.
     */
    List<Notification> notifications;

    public Notifications() {
        //empty constructor
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public class Notification {
        private String locale;
        private String msg;
        private String id;
        private String url;
        @SerializedName("obj_id")
        private String objId;
        @SerializedName("obj_type")
        private String objType;
        @SerializedName("created_at")
        private String createdAt;
        @SerializedName("image")
        private String imgUrl;
        @SerializedName("post_id")
        private String postId;

        public String getCreatedAt() {
            return createdAt;
        }

        /**
         * setCreatedAt is the only setter, so the creation time is the one value callers can
         * replace after parsing.
         */
        public void setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
        }

        public String getId() {
            return id;
        }

        public String getLocale() {
            return locale;
        }

        public String getMsg() {
            return msg;
        }

        public String getObjId() {
            return objId;
        }

        public String getObjType() {
            return objType;
        }

        public String getUrl() {
            return url;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public String getPostId() {
            return postId;
        }

    }

}
