package com.lanvebex.vplmintegration.sdk.enovia;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.List;

/**
 * Decides which business entities a collection keeps (see
 * {@link VPLMBusCollections#getConnectionFilteredSet}).
 */
public abstract class VPLMBusEntityFilter
{
	VPLMBusEntityFilter()
	{
	}

	/**
	 * @return whether the entity is kept
	 */
	abstract boolean accept(VPLMBusEntity entity) throws VPLMIntegException;

	/**
	 * Keeps the entities according to the value of one select expression on them: subclasses say
	 * which values are kept.
	 */
	public abstract static class SingleSelectFilter extends VPLMBusEntityFilter
	{
		private final String selectable;

		@SuppressWarnings("unused")
		private final boolean flag;

		/**
		 * @param selectable the select expression evaluated on each entity
		 * @param flag the caller's flag (direction or expected state); it is kept as given, the
		 *            select being evaluated on the entity itself and the decision left to
		 *            {@link #keep(String)}
		 */
		public SingleSelectFilter(String selectable, boolean flag)
		{
			this.selectable = selectable;
			this.flag = flag;
		}

		/**
		 * @param value the first value of the select on the entity, null when it selects nothing
		 * @return whether the entity is kept
		 */
		protected abstract boolean keep(String value);

		@Override
		boolean accept(VPLMBusEntity entity) throws VPLMIntegException
		{
			List<String> values = entity.selectValues(this.selectable);
			return keep(values.isEmpty() ? null : values.get(0));
		}
	}
}
