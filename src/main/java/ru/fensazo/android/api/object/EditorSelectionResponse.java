package ru.fensazo.android.api.object;

import java.util.List;

/**
 * Each section is an issue list with its own name.
 */
public class EditorSelectionResponse extends FensazoResponse {

    public List<IssuesResponse> sections;
}
