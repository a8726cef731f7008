/*
 * Orders candidate node indices and decides whether a measured candidate should replace the
 * current node. Both use a route group from RoutePolicy and delays in which a negative value marks
 * a failed measurement.
 */
package ru.weldaza.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ranks candidate nodes by route group and measured delay. */
final class AdaptiveSelection {
  /**
   * Only the youtube service is split into groups: russian nodes are 0, youtube nodes 1 and the
   * rest 2. Every other service puts all nodes in group 0.
   */
  static int group(JSONObject node, String service) {
    if ("youtube".equals(service)) {
      if (RoutePolicy.russian(node)) return 0;
      if (RoutePolicy.youtube(node)) return 1;
      return 2;
    }
    return 0;
  }

  /** Keep measured-online leaders ahead of untested entries, but never hide every candidate. */
  static List<Integer> candidates(
      JSONArray nodes,
      List<Integer> matching,
      Map<Integer, Long> delays,
      String service) {
    List<Integer> online = new ArrayList<>();
    // Drops only indices whose measured delay is negative and keeps the unmeasured ones.
    for (int index : matching)
      if (!delays.containsKey(index) || delays.get(index) >= 0) online.add(index);
    if (online.isEmpty()) online.addAll(matching);
    // Sorts by group, then measured before unmeasured, then ascending delay. In one group, delays
    // {3:120, 5:80} with index 7 unmeasured give 5, 3, 7.
    online.sort(
        Comparator.<Integer>comparingInt(
                index -> group(nodes.optJSONObject(index), service))
            .thenComparingInt(index -> delays.getOrDefault(index, -1L) >= 0 ? 0 : 1)
            .thenComparingLong(index -> delays.getOrDefault(index, Long.MAX_VALUE)));
    return online;
  }

  /** A same-bucket replacement must be materially faster. */
  static boolean better(
      JSONObject currentNode,
      JSONObject candidateNode,
      String service,
      long currentDelay,
      long candidateDelay) {
    if (candidateDelay < 0) return false;
    int currentGroup = group(currentNode, service);
    int candidateGroup = group(candidateNode, service);
    if (currentGroup != candidateGroup) return candidateGroup < currentGroup;
    // The margin is max(30, currentDelay/4). For a current delay of 200 the candidate must be
    // under 150, and for 80 it must be under 50. A failed current delay blocks replacement within
    // the same group.
    return currentDelay >= 0
        && candidateDelay + Math.max(30, currentDelay / 4) < currentDelay;
  }
}
