/*
 * Stand-in for the Play Games service, which no package registry serves: signOut signs the player
 * out, and Achievements.unlock unlocks an achievement, which the stand-in then holds for a signed-in
 * player.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashSet;
import java.util.Set;

public class Games {

	public static final Achievements Achievements = new Achievements();

	public static void signOut(GoogleApiClient client) {
		client.disconnect();
	}

	public static class Achievements {

		private final Set<String> unlocked = new HashSet<String>();

		public synchronized void unlock(GoogleApiClient client, String achievementId) {
			if (client.isConnected()) {
				unlocked.add(achievementId);
			}
		}

		public synchronized boolean isUnlocked(String achievementId) {
			return unlocked.contains(achievementId);
		}

		public synchronized void reset() {
			unlocked.clear();
		}
	}
}
