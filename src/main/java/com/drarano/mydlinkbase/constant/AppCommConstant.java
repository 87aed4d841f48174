/*
 * Interface holding a single shared integer constant, RATING_NUM.
 */
package com.drarano.mydlinkbase.constant;

public interface AppCommConstant {
	int RATING_NUM = 32;
}
