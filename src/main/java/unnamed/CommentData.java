package unnamed;

/**
 * A comment as the comment screen fills it in.
 */
public interface CommentData {
    void setUserId(String userId);

    void setContent(String content);

    void setCreatedAt(long createdAt);
}
