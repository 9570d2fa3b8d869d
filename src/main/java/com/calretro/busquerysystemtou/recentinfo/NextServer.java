/*
 * Returns the server host straight from Config.serverAddress; nothing is stored.
 */
package com.calretro.busquerysystemtou.recentinfo;

import com.calretro.busquerysystemtou.Config;

// 連線的伺服器主機 (App 自己的伺服器)
public class NextServer {
	public static String read() {
		return Config.serverAddress;
	}
}
