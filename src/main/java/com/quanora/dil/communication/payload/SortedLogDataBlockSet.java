/*
 * A TreeSet of LogDataBlock with no members of its own; order and duplicate handling follow the
 * elements' ordering.
 */
package com.quanora.dil.communication.payload;

import java.util.TreeSet;

public class SortedLogDataBlockSet extends TreeSet<LogDataBlock> {

}
