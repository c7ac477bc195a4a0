/*
 * Pairs an issue's details with its table-of-contents articles response, so both travel as one
 * value with final fields.
 */
package ru.fensazo.android.api.download;

import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.IssueResponseEx;

public class FullIssue {
	public final IssueResponseEx issue;
	public final ArticlesResponse toc;

	public FullIssue(IssueResponseEx issue, ArticlesResponse toc) {
		this.issue = issue;
		this.toc = toc;
	}
}
