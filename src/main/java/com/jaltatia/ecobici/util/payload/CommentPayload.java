/*
 * Wraps one comment string in a Comment holder and serializes it to a JSON object under the single
 * key "comment".
 */
package com.jaltatia.ecobici.util.payload;

import android.support.v4.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentPayload {

    private static FragmentActivity activity;

    public CommentPayload(FragmentActivity activity) {
        this.activity = activity;
    }

    public static Comment createComment(String comment) {
        return new Comment(comment);
    }

    /**
     * Throws if comment is null. A Comment whose text is null gives an empty object, since
     * org.json put removes the key for a null value.
     */
    public static JSONObject buildCommentJson(Comment comment) {
        JSONObject jsonObject = null;

        try {

            jsonObject = new JSONObject();
            jsonObject.put("comment", comment.comment);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static class Comment {

        String comment;

        public Comment(String comment) {
            this.comment = comment;
        }

    }

}
