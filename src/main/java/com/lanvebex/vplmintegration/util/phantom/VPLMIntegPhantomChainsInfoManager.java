package com.lanvebex.vplmintegration.util.phantom;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusCollections;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.MDCollabMatrixUtil;
import com.calnera.vplmintegration.util.MdCollabVPMUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;

import matrix.db.Context;

/**
 * Turns parent-child links that pass through phantom items into direct links between non-phantom
 * items. Links are recorded first with updatePhantomInformation, then read with
 * getPhantomDataToSync.
 */
public class VPLMIntegPhantomChainsInfoManager {

	/**
	 * Maps parent to child to the links from that parent to that child. A repeated pair adds to
	 * the same set, so equal links collapse.
	 */
	private final Map<VPLMBusObject, Map<VPLMBusObject, Set<VPLMBusConnection>>> parentChildrenNavRelsMap = new HashMap<VPLMBusObject, Map<VPLMBusObject,Set<VPLMBusConnection>>>();
	
	//Set of initially known non-phantom (= physical + virtual) parents 
	private final Set<VPLMBusObject>						nonPhantomParents		= new HashSet<VPLMBusObject>();

	//Set of initially known non-phantom (= physical + virtual) children 
	private final Set<VPLMBusObject>						nonPhantomChildren		= new HashSet<VPLMBusObject>();
	
	//Map containing for each child the list of the list of all the phantom chains leading to it 
	private final Map<VPLMBusObject, List<List<Map.Entry<VPLMBusObject, Set<VPLMBusConnection>>>>> lastChildAndListOfPhantomChainsMap = new HashMap<VPLMBusObject, List<List<Entry<VPLMBusObject, Set<VPLMBusConnection>>>>>();
	
    boolean _debug = false;
	
	public void updatePhantomInformation(VPLMBusObject parent, boolean parentIsPhantom, VPLMBusObject child, boolean childIsPhantom, VPLMBusConnection mdcNavigationRel) {

		// These asserts run only with -ea. Each pair should have two distinct ends, and at least
		// one end should be a phantom.
		assert(parentIsPhantom || childIsPhantom);
		assert(parent != null && child != null);
		assert(!parent.equals(child));
		
		//Ajout de la relation de 1er niveau parent-->{child1}
		Map<VPLMBusObject, Set<VPLMBusConnection>> childrenMap = parentChildrenNavRelsMap.get(parent);
		if (null == childrenMap) {
			childrenMap = new HashMap<VPLMBusObject, Set<VPLMBusConnection>>(1);
			childrenMap.put(child, new HashSet<VPLMBusConnection>(0));
			parentChildrenNavRelsMap.put(parent, childrenMap);
		}
			
		Set<VPLMBusConnection> connectionSet = childrenMap.get(child);
		if (null == connectionSet) {
			connectionSet = new HashSet<VPLMBusConnection>(1);
			childrenMap.put(child, connectionSet);
		}

		// This also runs for a new parent, because the empty set put above is fetched just before.
		connectionSet.add(mdcNavigationRel);			
		
		//Child non phantom
		if (!childIsPhantom) {
			nonPhantomChildren.add(child);
		} 
		//Parent non phantom == 1er parent d'un chemin phantom
		if (!parentIsPhantom) {
			nonPhantomParents.add(parent);
		}

	}
	
	/**
	 * @param parent the parent object
	 * @return true if the object has recorded children
	 */
	public boolean isParentOfAPhantomChain(VPLMBusObject parent) {
		final Map<VPLMBusObject, Set<VPLMBusConnection>> childrenMap = parentChildrenNavRelsMap.get(parent);
		return childrenMap != null && !childrenMap.isEmpty();
	}

	/*
	 * Associate ALL phantom parents to ALL non phantom children
	 * @param context			Context
	 * @param bomView 	true to count BOM visible connections, false to sum relation quantities
	 * @return Map with non phantom parents as keys, non phantom children as keys, and a integer and list of  VPLMBusConnection as value
	 * @throws VPLMIntegException 
	 */
	public Map<VPLMBusObject, Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>>> getPhantomDataToSync(Context context, boolean bomView) throws VPLMIntegException {		
		
		//Getting all phantoms chains, from non phantom parents to non phantom children.
		List<List<Entry<VPLMBusObject, Set<VPLMBusConnection>>>> listOfAllPhantomChains = getAllPhantomChains();

		return getNonPhantomParentNonPhantomChildMaps(context, listOfAllPhantomChains, bomView);
	}
	
	
	
	/*
	 * Get initial data, and build the list of all phantoms chains
	 * Phantom chains are paths between non phantom parents and non phantom children
	 * 
	 * We browse recursively the non phantom parents, create all phantom chains and associate each non phantom child to their chains
	 */
	
	/**
	 * 
	 * @return List<phantomChain>
	 * 			Phantom chain  = List<Map.Entry<VPLMBusObject, Set<VPLMBusConnection>>>)
	 * 			We don't care of the last link of this list, which always is : <childNonPhantom: mdcNavigationRels> 
	 */
	private List<List<Entry<VPLMBusObject, Set<VPLMBusConnection>>>> getAllPhantomChains() {
	
		//If data not yet treated
		if (null == lastChildAndListOfPhantomChainsMap || lastChildAndListOfPhantomChainsMap.isEmpty()) {
			// Chains are built only while this map is empty, so links recorded after the first
			// build are not folded in.
			createPhantomChainInformation();
		}

		//List of phantom chains extracted from the whole map
		List<List<Entry<VPLMBusObject, Set<VPLMBusConnection>>>> listToReturn = new ArrayList<List<Entry<VPLMBusObject, Set<VPLMBusConnection>>>>();

		//Selecting per child all the phantom chains to reach this child.
		for (VPLMBusObject child : nonPhantomChildren) {
	
			// Each entry holds every chain ending at that child, so chains from all parents are
			// returned.
			List<List<Entry<VPLMBusObject, Set<VPLMBusConnection>>>> listOfPhantomChains = lastChildAndListOfPhantomChainsMap.get(child);
			if (null != listOfPhantomChains)
				listToReturn.addAll(listOfPhantomChains);
		}

		return listToReturn;
	}
	

	private void createPhantomChainInformation() {
		
		//We browse recursively the non phantom parents		
		for (VPLMBusObject parent : nonPhantomParents ) {
			//Parent non phantom, initialisation
			List<VPLMBusObject> treated = new ArrayList<VPLMBusObject>(1);
			treated.add(parent);
			
			List<VPLMBusObject> toTreatList = treated;
			
			// Breadth-first walk from one non-phantom parent, one level per pass.
			while(!toTreatList.isEmpty()) {				
				List<VPLMBusObject> newToTreatList = new ArrayList<VPLMBusObject>();

				//Add children to the toTreatList
				for (VPLMBusObject toTreat : toTreatList) {
					Map<VPLMBusObject, Set<VPLMBusConnection>> currentChildrenMap = parentChildrenNavRelsMap.get(toTreat);	//Children associated to the currently treated item
					if (null != currentChildrenMap) { //Test de securite, en theorie on ne peut pas etre a null
						//For each child
						for (Map.Entry<VPLMBusObject, Set<VPLMBusConnection>> childEntry : currentChildrenMap.entrySet())	{						
							VPLMBusObject child = childEntry.getKey();

							//If the child isn't a non phantom child,
							//we add it to the treatList, to go further in the tree
							if (!nonPhantomChildren.contains(child)) {
								// Non-phantom children end a chain, so they are never expanded
								// further.
								newToTreatList.add(child);
							}

							updatePhantomChainInformation(toTreat, child, childEntry);
						}
						
						// Pure intermediate phantoms are dropped once their chains have been
						// extended to their children. Entries of non-phantom items are kept as
						// results.
						if (!nonPhantomChildren.contains(toTreat) && !nonPhantomParents.contains(toTreat)) {
							//Erase entries of intermediate phantoms, already propagated to their children
							lastChildAndListOfPhantomChainsMap.remove(toTreat);
						}
					}
				}
				toTreatList = newToTreatList;
				newToTreatList = null;
			}
		}
	}
	

	//Each child has a list of path toward it, constructed from parents		
	private void updatePhantomChainInformation(VPLMBusObject parent, VPLMBusObject child, Map.Entry<VPLMBusObject, Set<VPLMBusConnection>> childEntry) {
		//We've got a couple (toTreat , child) of entries in parentChildrenNavRelsMap

		//Get all the chains that goes to this item
		List<List<Entry<VPLMBusObject, Set<VPLMBusConnection>>>> currentPathToParentList = lastChildAndListOfPhantomChainsMap.get(parent);
		// In the test below, && binds tighter than ||. A non-phantom child used as a parent always
		// starts a fresh chain, even when chains already reach it.
		List<List<Entry<VPLMBusObject, Set<VPLMBusConnection>>>> pathListToChild = null;

		//We add the childEntry after each chain of the list in lastChildAndListOfPhantomChainsMap
		if (null == currentPathToParentList && nonPhantomParents.contains(parent) || nonPhantomChildren.contains(parent)) {
			//It means that someone is the 1st parent, so no list exists to recover with the currently treated item's entry
			
			//We create a new list, that will be the 1st chain path.
			List<Map.Entry<VPLMBusObject, Set<VPLMBusConnection>>> path = new ArrayList<Map.Entry<VPLMBusObject, Set<VPLMBusConnection>>>();
			//Producing the structure we want above for parent's entry
			Map<VPLMBusObject, Set<VPLMBusConnection>> bufferMap = new HashMap<VPLMBusObject, Set<VPLMBusConnection>>(1);
			// The parent entry carries an empty link set, so it adds nothing to the chain's
			// factor.
			bufferMap.put(parent, new HashSet<VPLMBusConnection>(0));
			
			Entry<VPLMBusObject, Set<VPLMBusConnection>> firstParentEntry = null;
			// Takes the single entry of bufferMap, giving a Map.Entry keyed by the parent.
			for(Entry<VPLMBusObject, Set<VPLMBusConnection>> currentEntry : bufferMap.entrySet()) {
				firstParentEntry = currentEntry;
			}
			
			path.add(firstParentEntry);
			path.add(childEntry);

			pathListToChild = new ArrayList<List<Entry<VPLMBusObject,Set<VPLMBusConnection>>>>();
			pathListToChild.add(path);

		} else if (null != currentPathToParentList) {
			//We add the current parent entry to the list chain
			pathListToChild = new ArrayList<List<Entry<VPLMBusObject,Set<VPLMBusConnection>>>>();

			//1.Reading all the list associated to the current parent
			for (List<Entry<VPLMBusObject, Set<VPLMBusConnection>>> currentPathToParent : currentPathToParentList) {
				//2.Adding the last parent entry to the list of the list
				List<Entry<VPLMBusObject, Set<VPLMBusConnection>>> pathToChild = new ArrayList<Entry<VPLMBusObject,Set<VPLMBusConnection>>>(currentPathToParent);
				//3.Adding the child entry to the list
				pathToChild.add(childEntry);

				// Each chain was copied before being extended, so chains sharing a prefix never
				// share a list.
				pathListToChild.add(pathToChild);
			}
		}

		//Adding the new paths to child
		if (null != pathListToChild) {
			List<List<Entry<VPLMBusObject, Set<VPLMBusConnection>>>> listOfPhantomChains = lastChildAndListOfPhantomChainsMap.get(child);
			// The first list found becomes the stored list itself; later ones are appended to it.
			if (null == listOfPhantomChains)
				lastChildAndListOfPhantomChainsMap.put(child, pathListToChild);
			else
				listOfPhantomChains.addAll(pathListToChild);
		}
	}
	
	
	/**
	 * Chain layout is [(P, {}), (X1, links P->X1), ..., (C, links Xn->C)]. The result maps P to C
	 * to a list of (factor, links into C). The factor is the product of findFactor over each
	 * phantom's incoming links. For example, a factor of 2 for P->X1 and 3 for X1->X2 gives 6.
	 */
	private static Map<VPLMBusObject, Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>>> getNonPhantomParentNonPhantomChildMaps(
			Context context, 
			List<List<Entry<VPLMBusObject, Set<VPLMBusConnection>>>> chainList,
			boolean bomView) throws VPLMIntegException {

		Map<VPLMBusObject, Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>>> parentChildrenMap = new HashMap<VPLMBusObject, Map<VPLMBusObject,List<Entry<Integer,Set<VPLMBusConnection>>>>>(chainList.size());

		Map<VPLMBusObject, Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>>> childParentsMap = new HashMap<VPLMBusObject, Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>>>(chainList.size());

		for (List<Entry<VPLMBusObject, Set<VPLMBusConnection>>> phantomChain : chainList) {

			/* --- Analyzing the chain, to get  :
			 *  - non phantom parent value (obviously we start from it)
			 *  - non phantom child value (obviously we go to it)
			 *  - compute product of counting phantoms using mdcRelQty
			 *  - get set of  VPLMBusConnection whom associated to the child
			 */

			//First parent is the non phantom parent
			VPLMBusObject parent = phantomChain.get(0).getKey();

			//Create a temporary stack of elements
			Stack<Entry<VPLMBusObject, Set<VPLMBusConnection>>> phantomChainStack = new Stack<Map.Entry<VPLMBusObject,Set<VPLMBusConnection>>>();
			// The stack keeps list order, so pop returns the child entry first.
			phantomChainStack.addAll(phantomChain);
			//Getting last element, which content concerns non phantom child
			Entry<VPLMBusObject,Set<VPLMBusConnection>> childEntry=  phantomChainStack.pop();

			//On calcule le coeff du chemin associe
			int coeff = 1;
		
			if (0 != coeff) {
				Entry<VPLMBusObject,Set<VPLMBusConnection>> currentPhantomEntry = null;
				//Computing the coeff, the first element (non phantom parent) is not counted
				while (phantomChainStack.size() > 1)
				{
					// The loop stops at size 1, so the parent's own entry is never counted. A
					// direct P->C chain keeps a factor of 1.
					currentPhantomEntry = phantomChainStack.pop();
					int currentCoeff = findFactor(context, currentPhantomEntry.getValue(), bomView);
					
					// A zero factor makes the whole product 0, so the rest of the chain is
					// skipped.
					if (0 == currentCoeff) {
						//Security exit 
						coeff = 0 ;
						break;
					} else {
						coeff *= currentCoeff; //multiplying with the current mdcRelQty
					}
				}
			}
			
			VPLMBusObject child = childEntry.getKey();

			Set<VPLMBusConnection> connectionSet = childEntry.getValue();
			Map<VPLMBusObject, List<Map.Entry<Integer, Set<VPLMBusConnection>>>> childrenMap = parentChildrenMap.get(parent);
			if (null == childrenMap) {
				childrenMap = new HashMap<VPLMBusObject, List<Map.Entry<Integer,Set<VPLMBusConnection>>>>(chainList.size());
				parentChildrenMap.put(parent, childrenMap);
			}
						
			List<Map.Entry<Integer, Set<VPLMBusConnection>>> bifQuantityMapList = null;
			bifQuantityMapList = childrenMap.get(child);
			if (null == bifQuantityMapList) {
				bifQuantityMapList = new ArrayList<Map.Entry<Integer,Set<VPLMBusConnection>>>(chainList.size());
				childrenMap.put(child, bifQuantityMapList);
			} else {
				//Combining common list of parent-child (we got it from bifQuantityMapList) with new structure
				// If list of physical content is the same, we add bifQty
				coeff = getMultiplierToUpdate(coeff, bifQuantityMapList, connectionSet);
			}
					
			// getMultiplierToUpdate has already removed any matching entry, so this entry replaces
			// it with the summed factor.
			Map.Entry<Integer, Set<VPLMBusConnection>> bifQuantityMapEntry = new AbstractMap.SimpleEntry<Integer, Set<VPLMBusConnection>>(coeff, connectionSet);
			bifQuantityMapList.add(bifQuantityMapEntry);
			
			//Ajout du 2nd map
			Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>> subParentsMap = childParentsMap.get(child);
			if (null == subParentsMap) {
				subParentsMap = new HashMap<VPLMBusObject, List<Entry<Integer,Set<VPLMBusConnection>>>>();
				childParentsMap.put(child, subParentsMap);
			}
			
			List<Entry<Integer,Set<VPLMBusConnection>>> entriesList = subParentsMap.get(parent);
			if (null == entriesList) {
				entriesList = new ArrayList<Map.Entry<Integer,Set<VPLMBusConnection>>>();
				subParentsMap.put(parent, entriesList);
			}

			entriesList.add(bifQuantityMapEntry);
		}

		
		
		return parentChildrenMap;
	}

	/**
	 * 
	 * @param context
	 * @param mdcMmRels :  Set of VPLMBusConnection
	 * @return quantity
	 * @throws VPLMIntegException
	 */
	private static int findFactor(Context context, Set<VPLMBusConnection> mdcMmRels, boolean bomView) throws VPLMIntegException {
		
		int tempCoeff = 0;

		// With bomView, this counts the links the BOM filter drops. Otherwise it sums the
		// quantities of the links the VPM filter keeps. An empty or fully filtered set gives 0,
		// which zeroes the chain.
		if ( bomView) {

			Set<VPLMBusConnection> bomVisibleMdcMmRels = VPLMBusCollections.getConnectionFilteredSet(context, mdcMmRels, MdCollabVPMUtil.VPMEntityFilters.isVPMEntityVisibleInBOM(false));
			int nbMDCOnly = mdcMmRels.size() - bomVisibleMdcMmRels.size();
			tempCoeff = nbMDCOnly; // For BOM = Strict Counting
		} else {
			Set<VPLMBusConnection> visibleMdcMmRelSet = VPLMBusCollections.getConnectionFilteredSet(context, mdcMmRels, MDCollabMatrixUtil.ENOEntityFilters.isENOEntityVisibleInVPM(true));
			tempCoeff = 0;
			for (VPLMBusConnection visibleMdcMmRel : visibleMdcMmRelSet) {
				tempCoeff += MDCollabMatrixUtil.getQuantityFromRelation(visibleMdcMmRel);
			}
		}
			
		return tempCoeff;   
	}
	
	
	/**
	 * Looks for an existing entry with the same connection set. Sets match when they have equal
	 * size and the existing set's first link is in the new set. On a match, this removes that
	 * entry and returns the sum of both factors, for example 2 existing + 3 new gives 5. Otherwise
	 * it returns coeffToAdd unchanged.
	 */
	private static int getMultiplierToUpdate(int coeffToAdd, List<Map.Entry<Integer, Set<VPLMBusConnection>>>  bifQuantityMapList, Set<VPLMBusConnection> newConnectionSet) {
		
		boolean found = false;
		int newCoeff = coeffToAdd;

		//We search a matching entry, its coeff is added and the entry is replaced
		//Otherwise we return coeffToAdd
		int newCoeffIndex = -1;
		int currentIndex = -1;

		for (Entry<Integer, Set<VPLMBusConnection>> currentBifQuantityEntry : bifQuantityMapList) {
			currentIndex++;
			Set<VPLMBusConnection> currentConnectionSet = currentBifQuantityEntry.getValue();

			//If list of physical content is the same, we add bifQty
			if (newConnectionSet.size() == currentConnectionSet.size()) {
				// Stored sets always hold at least one link, because updatePhantomInformation adds
				// one per recorded pair.
				VPLMBusConnection currentConnectionFirstElem = currentConnectionSet.iterator().next();
				for (VPLMBusConnection newConnectionElem : newConnectionSet) {
					if (currentConnectionFirstElem.equals(newConnectionElem)) {
						found = true;
						break;
					}
				}
			}

			//If TRUE we saved its dedicated coeff
			if (found) {
				newCoeffIndex = currentIndex;
				int currentCoeff =  currentBifQuantityEntry.getKey();
				newCoeff = coeffToAdd + currentCoeff;
				break;
			}
		}

		//Remove the matching entry from the list
		if (found && (newCoeffIndex > -1)) {
			// Removal waits until after the loop so the list is not changed while it is being
			// iterated.
			bifQuantityMapList.remove(newCoeffIndex);
		}

		return newCoeff;
	}

}
