package org.cyberix.softwlc.pcrf.hazelcast.cell;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * Value of cell loaded from CYBERIX_OBJ_CELL
 */
public class CellValue implements Serializable {

  private final Set<String> nasMacSet;
  private final int pid;

  /**
   * Constructs {@code CellValue} from nasMac collection and pid,
   * keeping the MACs sorted
   *
   * @param nasMacSet set of nasMac
   * @param pid       pid
   */
  public CellValue(Collection<String> nasMacSet, int pid) {
    // The LinkedHashSet keeps the sorted insertion order and drops duplicates, e.g. [b, a, b]
    // becomes [a, b].
    this.nasMacSet = new LinkedHashSet<>();
    if (nasMacSet != null) {
      nasMacSet.stream().sorted(Comparator.naturalOrder())
          .forEach(this.nasMacSet::add);
    }
    this.pid = pid;
  }

  /**
   * Constructs {@code CellValue} from nasMac set and pid
   *
   * @param nasMacSet set of nasMac
   * @param pid       pid
   */
  public CellValue(LinkedHashSet<String> nasMacSet, int pid) {
    // The caller's set is kept as is, with no sorting, no copy and no null check; a null set makes
    // isValid() throw.
    this.nasMacSet = nasMacSet;
    this.pid = pid;
  }

  @Override
  public String toString() {
    return "CellValue{" +
        "nasMacSet=" + nasMacSet +
        ", pid=" + pid +
        '}';
  }

  /**
   * Converts CellValue to JsonObject.
   *
   * @return CellValue in JsonObject format.
   */
  public JsonObject toJson() {
    // The MACs are copied into a new list, so the JSON does not share the set.
    return new JsonObject()
        .put(JsonMsgLabel.nasMacs.name(), new JsonArray(new ArrayList<>(nasMacSet)))
        .put(JsonMsgLabel.pid.name(), pid);
  }

  /**
   * Returns nasMac set
   *
   * @return nasMac set
   */
  public Set<String> getNasMacSet() {
    // The live set is returned; changes by the caller alter this value.
    return nasMacSet;
  }

  /**
   * Returns map value pid
   *
   * @return map value pid
   */
  public int getPid() {
    return pid;
  }

  /**
   * Return true if value is valid
   *
   * @return true if value is valid
   */
  public boolean isValid() {
    // A value with pid 0 or no MACs is invalid, and CellLoader returns null for it.
    return pid != 0 && !nasMacSet.isEmpty();
  }
}
