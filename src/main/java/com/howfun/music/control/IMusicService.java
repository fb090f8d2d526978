package com.howfun.music.control;

/**
 * The phone's music player service, as SmartBT keeps a reference to it.
 */
public interface IMusicService {
}
