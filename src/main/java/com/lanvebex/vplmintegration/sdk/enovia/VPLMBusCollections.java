package com.lanvebex.vplmintegration.sdk.enovia;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import matrix.db.Context;

/**
 * Ordered and filtered collections of business entities.
 */
public final class VPLMBusCollections
{
	private VPLMBusCollections()
	{
	}

	/**
	 * @return the objects in the order of the list (an object listed twice keeps its first place)
	 */
	public static SortedSet<VPLMBusObject> getObjectSortedSet(Context context, List<VPLMBusObject> objects)
	{
		return inOrder(objects);
	}

	/**
	 * @return the objects in the order of the sorter
	 */
	public static SortedSet<VPLMBusObject> getObjectSortedSet(Context context, Collection<VPLMBusObject> objects, VPLMBusEntitySorter sorter)
			throws VPLMIntegException
	{
		if (objects == null)
			return inOrder(null);
		return inOrder(sorter == null ? objects : sorter.sort(objects));
	}

	/**
	 * @return the connections that the filter keeps, in the order of the collection
	 */
	public static Set<VPLMBusConnection> getConnectionFilteredSet(Context context, Collection<VPLMBusConnection> connections,
			VPLMBusEntityFilter filter) throws VPLMIntegException
	{
		Set<VPLMBusConnection> result = new LinkedHashSet<VPLMBusConnection>();
		if (connections == null)
			return result;
		for (VPLMBusConnection connection : connections) {
			if (filter == null || filter.accept(connection))
				result.add(connection);
		}
		return result;
	}

	/**
	 * @return a sorted set whose order is the order of the entities given; entities added later
	 *         come after them, by id
	 */
	private static <E extends VPLMBusEntity> SortedSet<E> inOrder(Collection<E> entities)
	{
		SortedSet<E> result = new TreeSet<E>(new GivenOrder(entities));
		if (entities != null)
			result.addAll(entities);
		return result;
	}

	/** Compares entities by their place in a given sequence. */
	private static final class GivenOrder implements Comparator<VPLMBusEntity>, Serializable
	{
		private static final long serialVersionUID = 1L;

		private final Map<VPLMBusEntity, Integer> places = new HashMap<VPLMBusEntity, Integer>();

		GivenOrder(Collection<? extends VPLMBusEntity> entities)
		{
			if (entities != null) {
				for (VPLMBusEntity entity : entities) {
					if (!this.places.containsKey(entity))
						this.places.put(entity, this.places.size());
				}
			}
		}

		@Override
		public int compare(VPLMBusEntity first, VPLMBusEntity second)
		{
			Integer a = this.places.get(first);
			Integer b = this.places.get(second);
			if (a != null && b != null)
				return a.compareTo(b);
			if (a != null)
				return -1;
			if (b != null)
				return 1;
			String idA = String.valueOf(first.getIdForADK());
			String idB = String.valueOf(second.getIdForADK());
			return idA.compareTo(idB);
		}
	}
}
