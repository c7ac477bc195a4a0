/*
 * Response holding a list of comments, each a CommentObject.
 */
package ru.fensazo.android.api.object;

import java.util.List;

public class CommentsResponse extends FensazoResponse {

    public List<CommentObject> items;
}
