/*
 * Holds one comment's author id, text and creation time, written through the CommentData setters
 * and read by the matching getters.
 */
package unnamed;

/**
 * A comment shown in the message list; createdAt is in milliseconds.
 */
public class CommentModel implements CommentData {
    public String userId;
    public String content;
    /**
     * Milliseconds, so a value from System.currentTimeMillis fits as is.
     */
    public long createdAt;

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getUserId() {
        return userId;
    }

    public String getContent() {
        return content;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
