/*
 * Integer IDs for statistics message tables, numbered consecutively from 0 to 15 with no gaps or
 * repeated values.
 */
package com.youku.playerservice.statistics.framework;

public interface MSGTABLEID {
	int EMSGTABLEID_ONEPLAY = 0;

	int EMSGTABLEID_IMPAIRMENT = 1;

	int EMSGTABLEID_BEFOREPLAY = 2;

	int EMSGTABLEID_PLAYING = 3;

	int EMSGTABLEID_ONECHANGE_SEEK = 4;

	int EMSGTABLEID_ONECHANGE_QUALITY = 5;

	int EMSGTABLEID_PLAYHEARTBEAT = 6;

	int EMSGTABLEID_ONEEVENT = 7;

	/**
	 * Interface fields are implicitly public, static and final, so spelling out the modifiers from
	 * here on changes nothing.
	 */
	public final static int EMSGTABLEID_ABNORMAL_DETECT = 8;

	public final static int AD_PLAY = 9;

	public final static int AD_ERROR = 10;

	public final static int AD_IMPAIRMENT = 11;
	
	
	public final static int START_LOADING = 12;
	
	public final static int SUBTITLE_EVENT = 13;

    /**
     * These names switch to camel case but keep the numbering sequence.
     */
    public final static int playAbnormalDetail = 14;

    public final static int playAbnormalSummary = 15;
   
}
