package com.valterex.mobile.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Maps rank ordinals to the crown icons shown before a player name. */
public final class RankIcons {
    /**
     * Position in this table is the rank ordinal; an ordinal past its end is ignored, and the
     * value at it is the icon id.
     */
    private static final int[] IDS = {0,11,1,2,3,4,5,7,9,17,18,32,8,33,34,35,36,12,13,14,15,16,23,31,21,25,10,26,27,28,29,30,93,94};
    private static final Set<Integer> PRIMARY = new HashSet<>(Arrays.asList(11,36,1,2,30,16,3,4,5,7,9,17,18,32,8,33,34,35,15));
    private static final Set<Integer> DONORS = new HashSet<>(Arrays.asList(5,7,9,17,18,32,8,33,34,35));
    /**
     * Returns up to three icon ids: at most one primary, then secondaries in input order;
     * duplicate secondaries are kept.
     */
    public static int[] displayed(int[] ranks, boolean hideDonor) {
        List<Integer> ids = new ArrayList<>();
        // At most one primary icon, taken from the first matching ordinal.
        for (int rank : ranks) if (rank >= 0 && rank < IDS.length) {
            // Hiding donors skips donor icons, so a later non-donor primary ordinal can take the
            // slot.
            int id = IDS[rank]; if (PRIMARY.contains(id) && !(hideDonor && DONORS.contains(id))) { ids.add(id); break; }
        }
        // Secondary icons fill up to three in total.
        for (int rank : ranks) if (rank >= 0 && rank < IDS.length) {
            // Id 0 means no icon; the size check also counts the primary, so a primary leaves room
            // for two.
            int id = IDS[rank]; if (id > 0 && !PRIMARY.contains(id) && ids.size() < 3) ids.add(id);
        }
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }
    public static String prefix(int[] ranks, boolean hideDonor) {
        StringBuilder s = new StringBuilder();
        // Each id becomes a tag like "@cr11@" for id 11; no ids gives an empty string.
        for (int id : displayed(ranks, hideDonor)) s.append("@cr").append(id).append('@');
        return s.toString();
    }
}
