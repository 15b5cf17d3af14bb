package com.lanvino.common.uireusable.datatypes;

/**
 * A data provider whose persons come from a remote directory: a search is started and stopped on
 * the server, and the results fetched so far can be dropped.
 */
public interface IRemotePerson {

    void startRemoteProcess(CharSequence query);

    void stopRemoteProcess();

    void clearAllSearchData();
}
