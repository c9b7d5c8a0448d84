package com.selmevia.publisher.common.domain;

/**
 * Asks the server to make the records sent so far part of what it holds and counts.
 */
public class CommitRequest
{
    private boolean commit = true;

    public boolean isCommit()
    {
        return commit;
    }

    public void setCommit(boolean commit)
    {
        this.commit = commit;
    }
}
