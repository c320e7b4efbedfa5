/*
 * A TreeSet of DataBlock with no members of its own; order and duplicate handling follow the
 * elements' ordering.
 */
package com.quanora.dil.communication.payload;

import java.util.TreeSet;

public class SortedDataBlockSet extends TreeSet<DataBlock> {

}
