package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for Google Play Games: achievements and leaderboards kept in memory for this process.
 * Each call prints what it did; calls on a client that is not connected change nothing.
 */
public class Games {

    public static class Achievements {
        private static final Set<String> unlocked = new HashSet<String>();
        private static final Map<String, Integer> steps = new HashMap<String, Integer>();

        /**
         * An achievements screen of Play Games, with the ids unlocked so far.
         */
        public static Intent getAchievementsIntent(GoogleApiClient client) {
            Intent intent = new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
            intent.setPackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE);
            intent.putExtra("game", client.getContext().getPackageName());
            intent.putExtra("unlocked", unlocked().toArray(new String[0]));
            return intent;
        }

        public static void unlock(GoogleApiClient client, String id) {
            if (!client.isConnected()) {
                System.out.println("Games unlock " + id + ": client not connected");
                return;
            }
            synchronized (unlocked) {
                unlocked.add(id);
            }
            System.out.println("Games unlock " + id);
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            if (!client.isConnected()) {
                System.out.println("Games increment " + id + ": client not connected");
                return;
            }
            int total;
            synchronized (steps) {
                total = steps(id) + numSteps;
                steps.put(id, total);
            }
            System.out.println("Games increment " + id + " by " + numSteps + " to " + total);
        }

        /** For tests: the achievement ids unlocked so far, sorted. */
        public static Set<String> unlocked() {
            synchronized (unlocked) {
                return new TreeSet<String>(unlocked);
            }
        }

        /** For tests: the steps an incremental achievement has reached (0 if none). */
        public static int steps(String id) {
            synchronized (steps) {
                Integer value = steps.get(id);
                return value == null ? 0 : value;
            }
        }
    }

    public static class Leaderboards {
        private static final Map<String, Long> scores = new HashMap<String, Long>();

        /**
         * The screen of all this game's leaderboards in Play Games.
         */
        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
            intent.setPackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE);
            intent.putExtra("game", client.getContext().getPackageName());
            return intent;
        }

        /**
         * Keeps the best (highest) score submitted for each leaderboard.
         */
        public static void submitScore(GoogleApiClient client, String id, long score) {
            if (!client.isConnected()) {
                System.out.println("Games submitScore " + id + ": client not connected");
                return;
            }
            long best;
            synchronized (scores) {
                Long previous = scores.get(id);
                best = previous == null ? score : Math.max(previous, score);
                scores.put(id, best);
            }
            System.out.println("Games submitScore " + id + " " + score + ", best " + best);
        }

        /** For tests: the best score on a leaderboard, or null if none was submitted. */
        public static Long score(String id) {
            synchronized (scores) {
                return scores.get(id);
            }
        }
    }
}
