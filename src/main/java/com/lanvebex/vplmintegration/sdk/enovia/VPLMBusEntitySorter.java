package com.lanvebex.vplmintegration.sdk.enovia;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders business entities (see {@link VPLMBusCollections#getObjectSortedSet}).
 */
public abstract class VPLMBusEntitySorter
{
	VPLMBusEntitySorter()
	{
	}

	/**
	 * @return the entities in the sorter's order
	 */
	abstract <E extends VPLMBusEntity> List<E> sort(Collection<E> entities) throws VPLMIntegException;

	/**
	 * Orders the entities on the value of one select expression. Entities with equal (or no)
	 * values keep the order in which the database created them (their originated dates), in the same
	 * direction.
	 */
	abstract static class SingleSorter extends VPLMBusEntitySorter
	{
		private final String selectable;

		private final boolean ascending;

		SingleSorter(String selectable, boolean ascending)
		{
			this.selectable = selectable;
			this.ascending = ascending;
		}

		/**
		 * @return the sort key of a select value ("" when the select gives nothing), null for no key
		 */
		abstract Comparable<?> keyOf(String value);

		@Override
		<E extends VPLMBusEntity> List<E> sort(Collection<E> entities) throws VPLMIntegException
		{
			final Map<E, Comparable<?>> keys = new HashMap<E, Comparable<?>>();
			final Map<E, Date> created = new HashMap<E, Date>();
			List<E> sorted = new ArrayList<E>();
			List<String> selects = Arrays.asList(this.selectable, "originated");
			for (E entity : entities) {
				if (keys.containsKey(entity))
					continue;
				entity.requireExists();
				Map<String, List<String>> values = entity.selectOn(selects);
				List<String> key = values.get(this.selectable);
				keys.put(entity, keyOf(key.isEmpty() ? "" : key.get(0)));
				created.put(entity, VPLMBusEntity.getSelectableValueAsDate(entity.context, VPLMBusEntity.first(values.get("originated"))));
				sorted.add(entity);
			}
			Collections.sort(sorted, new Comparator<E>() {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				@Override
				public int compare(E first, E second)
				{
					Comparable a = keys.get(first);
					Comparable b = keys.get(second);
					int order;
					if (a == null || b == null)
						order = (a == null) ? ((b == null) ? 0 : 1) : -1;
					else
						order = a.compareTo(b);
					if (order == 0) {
						Date dateA = created.get(first);
						Date dateB = created.get(second);
						order = (dateA == null || dateB == null) ? ((dateA == null) ? ((dateB == null) ? 0 : 1) : -1) : dateA.compareTo(dateB);
					}
					return SingleSorter.this.ascending ? order : -order;
				}
			});
			return sorted;
		}
	}

	/**
	 * Orders on the value of a select expression read as an integer; entities whose value is no
	 * integer come after the others in ascending order.
	 */
	public static class SingleSorterAsInteger extends SingleSorter
	{
		/**
		 * @param selectable the select expression, e.g. "minororder"
		 * @param ascending true for increasing values
		 */
		public SingleSorterAsInteger(String selectable, boolean ascending)
		{
			super(selectable, ascending);
		}

		@Override
		Comparable<?> keyOf(String value)
		{
			try {
				return Long.valueOf(value.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	/**
	 * Orders on the text of a select expression.
	 */
	public static class SingleSorterAsString extends SingleSorter
	{
		/**
		 * @param selectable the select expression
		 * @param ascending true for the alphabetical order
		 */
		public SingleSorterAsString(String selectable, boolean ascending)
		{
			super(selectable, ascending);
		}

		@Override
		Comparable<?> keyOf(String value)
		{
			return value;
		}
	}
}
