/*
 * Response that adds one session string to FensazoResponse.
 */
package ru.fensazo.android.api.object;

public class StatisticIssueOpenResponse extends FensazoResponse {

    public String session;
}
