/*
 * Wraps a full issue response with the issue, its magazine and its page structure, read from the
 * "structure" key. The getters always return a list, empty when the structure or the requested
 * list is missing.
 */
package ru.fensazo.android.api.object;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public final class IssueResponseEx extends FensazoResponse
{
	public IssueObject issue;
	public MagazineObject magazine;
	@SerializedName("structure")
	public Content content;

	@NonNull
	public List<ImageObject> getImages(boolean preferPdf)
	{
		if(content == null)
		{
			return Collections.emptyList();
		}
		// PDF pages are used only when asked for and present; otherwise the image list is used,
		// e.g. preferPdf true with no pdf still returns the images.
		if(preferPdf && content.pdf != null)
		{
			return content.pdf;
		}

		@Nullable List<ImageObject> images = content.images;

		return images == null ? Collections.<ImageObject>emptyList() : images;
	}

	@NonNull
	public List<ImageObject> getThumbs()
	{
		if(content == null)
		{
			return Collections.emptyList();
		}

		@Nullable List<ImageObject> thumb = content.thumb;
		return thumb == null ? Collections.<ImageObject>emptyList() : thumb;
	}

	/**
	 * Maps the "img", "pdf" and "thumb" lists of the page structure; any of them may be absent.
	 */
	public static class Content
	{
		@SerializedName("img")
		List<ImageObject> images;
		@SerializedName("pdf")
		public List<ImageObject> pdf;
		@SerializedName("thumb")
		List<ImageObject> thumb;
	}
}
