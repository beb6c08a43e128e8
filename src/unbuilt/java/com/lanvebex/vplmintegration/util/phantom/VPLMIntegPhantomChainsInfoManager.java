package com.lanvebex.vplmintegration.util.phantom;

import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPMUtil;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

/**
 * A class that manages phantom and its children information 
 *
 */
public class VPLMIntegPhantomChainsInfoManager {
	/**
	 * Map <Parent obj Id, Map<Child obj Id, List<Relationship>>>
	 */
	private final Map<String, Map<String, List<Relationship>>> parentChildrenNavRelsMap = new HashMap<String, Map<String, List<Relationship>>>();
	
	/**
	 * Obj Ids of the parents which are not phantoms
	 */
	private final Set<String> nonPhantomParents = new HashSet<String>();
	
	/**
	 * Obj Ids of the children which are not phantoms
	 */
	private final Set<String> nonPhantomChildren = new HashSet<String>();

	/**
	 * Map <Last child obj Id, List <Phantom chains <List <Entry<Obj Id, List of relationships>>>>>
	 */
	private final Map<String, List<List<Entry<String, List<Relationship>>>>> lastChildAndListOfPhantomChainsMap = new HashMap<String, List<List<Entry<String, List<Relationship>>>>>();
	
    /**
     * When true, getPhantomDataToSync traces every chain and result entry, opening one business
     * object per traced id.
     */
    boolean _debug = false;


	/**
	 * Updates the phantom information.
	 * 
	 * @param parentObject Parent of nav rel
	 * @param isParentPhantom Is parent a phantom
	 * @param childObject Child of nav rel
	 * @param isChildPhantom Is child a phantom
	 * @param relationship Nav rel
	 */
	public void updatePhantomInformation(BusinessObject parentObject, boolean isParentPhantom, BusinessObject childObject, boolean isChildPhantom, Relationship relationship) {

		// These asserts run only when assertions are enabled; without them a link between two
		// non-phantoms is still recorded.
		assert(isParentPhantom || isChildPhantom);
		assert(parentObject != null && childObject != null);
		assert(!parentObject.getObjectId().equals(childObject.getObjectId()));

		final String childOjectId = childObject.getObjectId();
		final String parentObjectId = parentObject.getObjectId();
		// The first link from a parent creates its child map. A repeated parent/child pair appends
		// to the same list, so several nav rels between one pair sit together and repeats are
		// kept.
		Map<String, List<Relationship>> objRelsMapToUpdate = parentChildrenNavRelsMap.get(parentObjectId);
		if (null == objRelsMapToUpdate) {
			objRelsMapToUpdate = new HashMap<String,List<Relationship>>();
			objRelsMapToUpdate.put(childOjectId, new ArrayList<Relationship>());
			parentChildrenNavRelsMap.put(parentObjectId, objRelsMapToUpdate);
		}
		
		List<Relationship> relList = objRelsMapToUpdate.get(childOjectId);
		if (null == relList) {
			relList = new ArrayList<Relationship>();
			objRelsMapToUpdate.put(childOjectId, relList);
		}
		
		relList.add(relationship);
		
		// The non-phantom sets only grow: an id once recorded as non-phantom stays so even if a
		// later call passes it as phantom.
		if (!isChildPhantom) {
			nonPhantomChildren.add(childOjectId);
		}
		if (!isParentPhantom) {
			nonPhantomParents.add(parentObjectId);
		}
	}	
	
	/**
	 * 
	 * @param parentObjectId object id of parent
	 * @return true if the object has recorded children
	 */
	public boolean isParentOfAPhantomChain(String parentObjectId) {
		// Only ids recorded as a parent can give true; a non-phantom child with no recorded
		// children gives false.
		boolean isParentOfAPhantomChain=false;
		final Map<String, List<Relationship>> objectIdRelationshipsMap = parentChildrenNavRelsMap.get(parentObjectId);
		if ((objectIdRelationshipsMap != null) && !objectIdRelationshipsMap.isEmpty()) {
			isParentOfAPhantomChain=true;
		}
		return isParentOfAPhantomChain;
	}
	
	
	/**
	 * Computes phantom information and returns the data in the form of map.
	 * If there is a phantom chain there parent of the phantom chain then the parent of the phantom chain will be 
	 * consider between the number in the form of non phantom parent non phantom child obj Ids.
	 * Eg:
	 *                       Pa1
	 * 		               /
	 *                    Ph1                      Pa1      Pa2
	 * 		                \                    /        /
	 *                       P1               Ph1,Ph2   Ph3,Ph4
	 * 		                  \               /         /
	 *                      C1/Ph2           C1         C1 
	 * In the above example
	 * Sooo if I consider Phantoms Ph1... Ph4 then the data in the form
	 * PA1-C1=2
	 * Pa2-C1=2
	 * but considering the nav rels as many to one then the result should be 
	 * PA1-C1=1
	 *     C1 is common
	 * PA2-C1=1
	 * @param context
	 * @return Map <NonPhantomParentObjId, Map<NonPhantomChild Obj ID, List of Entry <number of inter-connected NavRels , list of actual NavRel>
	 * @throws MatrixException
	 */
	public Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>> getPhantomDataToSync(Context context, boolean bomVisibilityInPartEdit) throws MatrixException {
		// lastChildAndListOfPhantomChainsMap is not cleared before the chains are built, so a
		// second call on the same instance appends every chain again.
		final Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>> nonPhantomParentNonPhantomChildMaps =
				getNonPhantomParentNonPhantomChildMaps(context, getPhantomChains(), bomVisibilityInPartEdit);
		
		if (_debug) {
			DebugInformationPrinter.printLastChildAndListOfPhantomChainsMapInfo(context, nonPhantomChildren, lastChildAndListOfPhantomChainsMap);
			DebugInformationPrinter.printNonPhantomParentNonPhantomChildMapsInfo(context, nonPhantomParentNonPhantomChildMaps);
		}
		
		return nonPhantomParentNonPhantomChildMaps;
	}
	
	/**
	 * Builds the phantom chains ending at the non-phantom children
	 * @return
	 */
	private List<List<Map.Entry<String, List<Relationship>>>> getPhantomChains() {
		// Only the entries of non-phantom children are collected, so chains that end at a phantom
		// with nothing non-phantom below it are left out.
		createPhantomChainInformation();
		final List<List<Map.Entry<String, List<Relationship>>>> phantomChains = new ArrayList<List<Map.Entry<String, List<Relationship>>>>();
		
		// Looping the non-phantom children
		for (String nonPhantomChity : nonPhantomChildren) {
		    phantomChains.addAll(lastChildAndListOfPhantomChainsMap.get(nonPhantomChity));
		}
		return phantomChains;
	}

	/**
	 * Computes the phantom chain information.
	 * Eg:
	 *                       Pa1
	 * 		               /
	 *                    Ph1             Pa1
	 * 		                \             /
	 *                       P1         Ph1
	 * 		                  \         /
	 *                      C1/Ph2      C1
	 * 
	 * Phantom chain here means main parents which are non-phantom have non-phantom children. All the phantoms inBetween also got included.
	 * For example in the above example three phantom chains will be formed 
	 * Pa1 < Ph1 < P1
	 * Pa1 < Ph1 < Ph2 < C1
	 * Ph1 < Ph2 < C1 
	 * 
	 * 
	 */
	private void createPhantomChainInformation() {
		// Looping the parents
		for (String rootParentObjectId : nonPhantomParents) {
			// Breadth-first walk from each non-phantom root, one level per pass of the do loop.
			// Non-phantom children are not queued, so a chain never runs through a non-phantom;
			// phantoms keep being expanded.
			final Set<String> objectToIgnore = new HashSet<String>();
			List<String> phantomParentsObIds = new ArrayList<String>();
			phantomParentsObIds.add(rootParentObjectId);
			
    		List<String> phantomChildrenObIds;
    		do {
    			phantomChildrenObIds = new ArrayList<String>();
    			
    			// Looping the parents
    			for (String phantomParentObjectId : phantomParentsObIds) {
    				if (!objectToIgnore.contains(phantomParentObjectId)) {
        				final Map<String, List<Relationship>> objectIdRelationshipsMap = parentChildrenNavRelsMap.get(phantomParentObjectId);
        				
        				if (null != objectIdRelationshipsMap) {
            				// Looping the object's children
            				for (Entry<String, List<Relationship>> childObjIdAndRelV : objectIdRelationshipsMap.entrySet()) {
            					final String childObjId = childObjIdAndRelV.getKey();
            					if (!nonPhantomChildren.contains(childObjId)) {
            						phantomChildrenObIds.add(childObjId);
            					}
            					// Called for every child, non-phantom ones included, so finished
            					// chains are recorded at the non-phantom end.
            					updatePhantomChainInformation(phantomParentObjectId, childObjId, childObjIdAndRelV);
            				}
            				
            				// Once a phantom's chains are passed to its children, its own entry is
            				// removed. A later root reaching the same phantom then extends only
            				// that root's chains, and a phantom listed twice on one level is
            				// extended once, because the second pass finds no entry. Non-phantom
            				// entries are kept because they hold finished chains.
            				if (!nonPhantomChildren.contains(phantomParentObjectId) && !nonPhantomParents.contains(phantomParentObjectId)) {
            					lastChildAndListOfPhantomChainsMap.remove(phantomParentObjectId);
            				}
        				}
    				}
    			}
    			// This level's phantom children become the next level's parents; the walk for this
    			// root ends when a level yields none.
    			phantomParentsObIds = phantomChildrenObIds;
    			phantomChildrenObIds = null;
    		} while (!phantomParentsObIds.isEmpty());
		}
	}
	
	/**
	 * Extends the chains ending at the parent with the child and stores them for the child
	 * @param parentObjectId
	 * @param childObjectId
	 * @param childOjIdAndRelV
	 */
	private void updatePhantomChainInformation(String parentObjectId, String childObjectId, Entry<String, List<Relationship>> childOjIdAndRelV) {
		// A chain is a list of entries. The head is the root with an empty list, and each later
		// entry is a child id with the nav rels from the previous element. Example: Pa1 -> Ph1 ->
		// C1 is [Pa1:[], Ph1:rels Pa1->Ph1, C1:rels Ph1->C1].
		List<List<Entry<String, List<Relationship>>>> phantomDataToAdd = lastChildAndListOfPhantomChainsMap.get(parentObjectId);
		// By operator precedence this reads (no chains yet and a non-phantom parent) or a
		// non-phantom child. A non-phantom always starts a new two-element chain, so chains
		// reaching it are not extended past it.
		if ((null == phantomDataToAdd) && nonPhantomParents.contains(parentObjectId) || nonPhantomChildren.contains(parentObjectId)) {
			final List<Entry<String, List<Relationship>>> chainData = new ArrayList<Entry<String, List<Relationship>>>();
			final Map<String, List<Relationship>> tempMap = new HashMap<String, List<Relationship>>();
			tempMap.put(parentObjectId, new ArrayList<Relationship>());
			// A one-entry HashMap yields a Map.Entry for the root with an empty rel list, the same
			// entry type the children carry.
			Entry<String, List<Relationship>> prevElement = null;
			for (Entry<String, List<Relationship>> ele : tempMap.entrySet()) {
				prevElement = ele;
			}
			chainData.add(prevElement);
			// This is the live entry of parentChildrenNavRelsMap, shared by every chain through
			// this link; its rel list is not copied.
			chainData.add(childOjIdAndRelV);
			phantomDataToAdd = new ArrayList<List<Entry<String, List<Relationship>>>>();
			phantomDataToAdd.add(chainData);
		} else if (null != phantomDataToAdd) {
			// Looping the chains
			final List<List<Entry<String, List<Relationship>>>> phantomDataToAddLocalRef = new ArrayList<List<Entry<String, List<Relationship>>>>();
			for (List<Entry<String, List<Relationship>>> prevPhantomData : phantomDataToAdd) {
				// Each chain is copied before it is extended so that branches to different
				// children do not share one list.
				final List<Entry<String, List<Relationship>>> chainData = new ArrayList<Entry<String, List<Relationship>>>(prevPhantomData);
				chainData.add(childOjIdAndRelV);
				phantomDataToAddLocalRef.add(chainData);
			}
			phantomDataToAdd = phantomDataToAddLocalRef;
		}
		
		// A phantom whose entry was already removed adds nothing to its children.
		if (null != phantomDataToAdd) {
    		List<List<Entry<String, List<Relationship>>>> childPhantomToUpdate = lastChildAndListOfPhantomChainsMap.get(childObjectId);
    		if (null == childPhantomToUpdate) {
    			lastChildAndListOfPhantomChainsMap.put(childObjectId, phantomDataToAdd);
    		} else {
    			// Chains from several parents or levels accumulate under the same child.
    			childPhantomToUpdate.addAll(phantomDataToAdd);
    		}
		}
	}

	/**
	 * Extracts the nonPhantomParent-nonPhantomChild maps from the parameter 
	 * @param context
	 * @param phantomChains
	 * @return
	 * @throws MatrixException
	 */
	private static Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>> getNonPhantomParentNonPhantomChildMaps(Context context,
			List<List<Entry<String, List<Relationship>>>> phantomChains,boolean isStructureScope) throws MatrixException {
		// Turns each chain into a (multiplier, last-hop nav rels) entry under its root and end
		// child. The multiplier is the product of the factors of the hops into intermediate
		// phantoms. The last hop's rels are kept as they are and are not counted.
		final Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>> nonPhantomParentNonPhantomChild =
				new HashMap<String, Map<String, List<Entry<Integer, List<Relationship>>>>>(phantomChains.size());		
		final Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>> nonPhantomChildNonPhantomParent =
				new HashMap<String, Map<String, List<Entry<Integer, List<Relationship>>>>>();
		
		for (List<Entry<String, List<Relationship>>> chain : phantomChains) {
			final String nonPhantomParentId = chain.get(0).getKey();
			final Stack<Entry<String, List<Relationship>>> stackChain = new Stack<Entry<String, List<Relationship>>>();
            stackChain.addAll(chain);
			// The popped end is the non-phantom child. The root stays at the bottom of the stack
			// and its empty list is never used.
			Entry<String, List<Relationship>> currentChild = stackChain.pop();
			
            int multiplier = 1;
            if (multiplier != 0) {
                Entry<String, List<Relationship>> parent = null;
                parent = null;
                // Example: Pa1 -2 visible rels-> Ph1 -3-> Ph2 -> C1 gives 2 * 3 = 6 with the
                // Ph2->C1 rels. A direct chain [Pa1, C1] skips the loop and keeps 1. A zero from
                // any hop ends the product early.
                while (stackChain.size() > 1) {
                    int i = 1;
                    parent = stackChain.pop();
                    List<Relationship> relList = parent.getValue();
                    multiplier *= findFactor(context, relList, isStructureScope);
                    if (multiplier == 0) {
                    	break;
                    }
                }
            }
            
			final String nonPhantomChild = (String) currentChild.getKey();
			final List<Relationship> relv = (List<Relationship>) currentChild.getValue();
			Map<String, List<Entry<Integer, List<Relationship>>>> nonPhantomFatherAndFormattedDescendantEffectivityMap = (Map<String, List<Entry<Integer, List<Relationship>>>>) nonPhantomParentNonPhantomChild.get(nonPhantomParentId);
			if (null == nonPhantomFatherAndFormattedDescendantEffectivityMap) {
				nonPhantomFatherAndFormattedDescendantEffectivityMap = new HashMap<String, List<Map.Entry<Integer, List<Relationship>>>>(phantomChains.size());
				nonPhantomParentNonPhantomChild.put(nonPhantomParentId, nonPhantomFatherAndFormattedDescendantEffectivityMap);
			}
			List<Entry<Integer, List<Relationship>>> formattedRelationships = null;
			formattedRelationships = (List<Entry<Integer, List<Relationship>>>) nonPhantomFatherAndFormattedDescendantEffectivityMap.get(nonPhantomChild);
			if (null == formattedRelationships) {
				formattedRelationships= new ArrayList<Entry<Integer, List<Relationship>>>(phantomChains.size());
				nonPhantomFatherAndFormattedDescendantEffectivityMap.put(nonPhantomChild, formattedRelationships);
			}else{
				// An earlier entry of this pair with the same last-hop rels is merged: it is
				// removed and its multiplier added. So Pa1 -> Ph1(2) -> Ph2 -> C1 and Pa1 ->
				// Ph3(3) -> Ph2 -> C1 give one entry with 5.
				multiplier=getMultiplierToUpdate(multiplier, formattedRelationships, relv);
			}
			// The same entry object is placed in both maps.
			Entry<Integer, List<Relationship>> relationshipInformation = new SimpleEntry<Integer, List<Relationship>>(multiplier, relv);
			formattedRelationships.add(relationshipInformation);
			
			final String nonPhantomChildIdKey= nonPhantomChild;
			Map<String, List<Entry<Integer, List<Relationship>>>> nonPhantomChildRelationshipInformation=nonPhantomChildNonPhantomParent.get(nonPhantomChildIdKey);
			if(null==nonPhantomChildRelationshipInformation) {
				nonPhantomChildRelationshipInformation=new HashMap<String, List<Entry<Integer, List<Relationship>>>>();
				nonPhantomChildNonPhantomParent.put(nonPhantomChildIdKey, nonPhantomChildRelationshipInformation);
			}			
			List<Map.Entry<Integer, List<Relationship>>> rel=nonPhantomChildRelationshipInformation.get(nonPhantomParentId);
			if(null==rel){
			    rel= new ArrayList<Map.Entry<Integer, List<Relationship>>>();
			    nonPhantomChildRelationshipInformation.put(nonPhantomParentId, rel);    
			}
			rel.add(relationshipInformation);
		}
		
		return nonPhantomParentNonPhantomChild;
	}


	/**
	 * To get the multiplying factor
	 * @param context
	 * @param rels
	 * @return
	 * @throws MatrixException
	 */
	private static int findFactor(Context context, List<Relationship> rels,boolean isStructureScope) throws MatrixException {
		// In structure scope the factor is the count of nav rels visible in the BOM; otherwise it
		// is the summed quantity of the VPM-visible ones. Either is 0 for an empty list or when
		// none is visible, which zeroes the whole chain.
		int multiplier = 1;
		if (isStructureScope) {
				int visibleNavrelcount = rels.size();
				for (Relationship navRel : rels) {
					if (!VPMUtil.isVPLMNavigationRelVisibleInBOM(context, navRel)) {
						visibleNavrelcount--;
					}
				}
				multiplier = visibleNavrelcount;
		} else {
			multiplier = getTotalQuantity(context, rels);
		}
		return multiplier;
	}
	
	
	
	/**
	 * Sums the quantities of the VPM visible nav rels.
	 * 
	 * @param context
	 * @param rels
	 * @return
	 * @throws MatrixException
	 */
	private static int getTotalQuantity(Context context, List<Relationship> rels) throws MatrixException {
		// This holds a sum: quantities 2 and 3 on two visible rels give 5.
		int multiplication = 0;
		for (Relationship navRel : rels) {
			if (MatrixUtil.isMatrixNavigationRelVPMVisible(context, navRel)) {
				final int quantity = MatrixUtil.getQuantityFromRelation(context, navRel);
				multiplication = multiplication + quantity;
			}
		}
		return multiplication;
	}
	
	/**
	 * Looks for an earlier entry whose rel list has the same size and contains that entry's first
	 * relationship, compared by toString. Only the first match counts. It is removed and
	 * multiplier plus its value is returned; with no match, multiplier comes back unchanged.
	 */
	private static int getMultiplierToUpdate(int multiplier, List<Entry<Integer, List<Relationship>>> formattedRelationships, List<Relationship> relationList) {
		boolean hasFound=false;
		int index=-1;
		int newMultiplier=multiplier;
		
		for (Entry<Integer, List<Relationship>> seedEntry : formattedRelationships) {
			index++;
			List<Relationship> prevRelIds = (List<Relationship>) seedEntry.getValue();
			if (relationList.size() == prevRelIds.size()) {
				// Stored lists always hold at least one relationship, because
				// updatePhantomInformation adds one whenever it creates a list.
				String key = (String) ((Relationship) prevRelIds.get(0)).toString();
				for (Object newRel : relationList) {
					if (key.equals(newRel.toString())) {
						hasFound=true;
						break;
					}
				}
			}
			if (hasFound) {
				Integer seedInteger = (Integer) seedEntry.getKey(); 
				int seed = seedInteger.intValue();
				newMultiplier = multiplier + seed;
				break;
			}
		}
		if (hasFound && index>-1) {
		    formattedRelationships.remove(index);	
		}
		return newMultiplier;
	}

    /**
     * Trace helpers used only when _debug is set; each traced id costs one open of its business
     * object.
     */
    private static class DebugInformationPrinter {

        /**
         * Debug purposes to trace information of phantom chains
         * @param context 
         * @param lastChildAndListOfPhantomChainsMap 
         * @throws MatrixException 
         */
        static void printLastChildAndListOfPhantomChainsMapInfo(Context context, Set<String> nonPhantomChildren, 
                Map<String, List<List<Entry<String, List<Relationship>>>>> lastChildAndListOfPhantomChainsMap) throws MatrixException {
            for (String nonPhantomChild : nonPhantomChildren) {
                final List<List<Entry<String, List<Relationship>>>> lastChildAndListOfPhantomChains = lastChildAndListOfPhantomChainsMap.get(nonPhantomChild);
                for (List<Entry<String, List<Relationship>>> lastChildAndListOfPhantomChain : lastChildAndListOfPhantomChains) {
                    VPLMIntegTraceUtil.trace(context, "*****Phantom Chain Start");
                    for (Entry<String, List<Relationship>> e : lastChildAndListOfPhantomChain) {
                        final String objId = e.getKey();
                        final BusinessObject phantomBO = new BusinessObject(objId);
                        phantomBO.open(context);
                        VPLMIntegTraceUtil.trace(context, "Object Name: " + phantomBO.getName() + "  Object Revision: " + phantomBO.getRevision());
                        final List<Relationship> rels = e.getValue();
                        final String relString = "--------Relationships: " + rels;
                        VPLMIntegTraceUtil.trace(context, relString);
                    }
                    VPLMIntegTraceUtil.trace(context, "*****Phantom Chain End");
                    VPLMIntegTraceUtil.trace(context, "+++++++++++++++++++++++++++++++");
                }
            }
        }

        /**
         * Debug purposes to trace information of nonPhantomParent-nonPhantomChild maps
         * @param context
         * @param nonPhantomParentNonPhantomChildMaps
         * @throws MatrixException
         */
        static void printNonPhantomParentNonPhantomChildMapsInfo(Context context, 
                Map<String, Map<String, List<Entry<Integer, List<Relationship>>>>> nonPhantomParentNonPhantomChildMaps) throws MatrixException {
            for (Entry<String, Map<String, List<Map.Entry<Integer, List<Relationship>>>>> e : nonPhantomParentNonPhantomChildMaps.entrySet()) {
                VPLMIntegTraceUtil.trace(context, "*****Phantom Chain Start");
                String objectId = (String) e.getKey();
                BusinessObject parentObjBO = new BusinessObject(objectId);
                parentObjBO.open(context);
                String message = "Parent Name: " + parentObjBO.getName() + " Parent Revision: " + parentObjBO.getRevision();
                VPLMIntegTraceUtil.trace(context, message);
                Map<String, List<Entry<Integer, List<Relationship>>>> nonPhantomChildAndFormattedDescendantEffectivityMap = (Map<String, List<Entry<Integer, List<Relationship>>>>) e.getValue();
                for (Entry<String, List<Entry<Integer, List<Relationship>>>> e2 : nonPhantomChildAndFormattedDescendantEffectivityMap.entrySet()) {
                    objectId = (String) e2.getKey();
                    BusinessObject ebo = new BusinessObject(objectId);
                    ebo.open(context);
                    message = "Child Name: " + ebo.getName() + " Child Revision: " + ebo.getRevision();
                    VPLMIntegTraceUtil.trace(context, message);
                    List<Entry<Integer, List<Relationship>>> formattedRelationships = (List<Entry<Integer, List<Relationship>>>) e2.getValue();
                    for (Entry<Integer, List<Relationship>> e3 : formattedRelationships) {
                        message = "--------Multiplier: " + e3.getKey();
                        VPLMIntegTraceUtil.trace(context, message);
                        message = "--------Relationships: " + e3.getValue();
                        VPLMIntegTraceUtil.trace(context, message);
                    }
                }
                VPLMIntegTraceUtil.trace(context, "*****Phantom Chain End");
                VPLMIntegTraceUtil.trace(context, "+++++++++++++++++++++++++++++++");
            }
        }
    }
    
}
