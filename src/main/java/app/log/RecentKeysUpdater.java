package app.log;

import app.functional.l_2;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records a key in this owner's set, keeps a running count capped below 30, and remembers the last
 * recorded key.
 */
public final class RecentKeysUpdater implements l_2 {
	public final String key;
	public final String owner;
	public final a0.e_2 setKey;

	public RecentKeysUpdater(RecentKeys outer, String key, String owner, a0.e_2 setKey) {
		this.key = key;
		this.owner = owner;
		this.setKey = setKey;
	}

	@Override
	public final Object a(Object input) {
		a0.b_2 store = (a0.b_2) input;
		a0.e_2 ownerKey = RecentKeys.OWNER_KEY;
		String storedOwner = (String) H6.g_2.C(store, ownerKey, "");
		String key = this.key;

		if (storedOwner.equals(key)) {
			// key is the last one recorded; only move it into this owner's set
			a0.e_2 oldOwner = RecentKeys.find(store, key);
			// Nothing to do when the key sits in no set or already belongs to this owner.
			if (oldOwner == null || oldOwner.a.equals(owner)) {
				return null;
			}
			RecentKeys.remove(store, key);
			// Copies the stored set so the stored value is replaced, never mutated in place.
			Set<String> keys = new HashSet<>((Collection<String>) H6.g_2.C(store, setKey, new HashSet<String>()));
			keys.add(key);
			store.f(setKey, keys);
			return null;
		}
		// otherwise, key was not the last one recorded
		a0.e_2 existingOwner = RecentKeys.find(store, key);
		if (existingOwner != null) {
			// key is already recorded; move it into this owner's set without counting it again
			RecentKeys.remove(store, key);
			Set<String> keys = new HashSet<>((Collection<String>) H6.g_2.C(store, setKey, new HashSet<String>()));
			keys.add(key);
			store.f(setKey, keys);
			store.f(ownerKey, key);
			return null;
		}

		long count = (Long) H6.g_2.C(store, RecentKeys.COUNT_KEY, 0L);
		// Eviction fires only when the count is exactly 29: it drops to 28, then the add below
		// stores 29 again.
		if (count + 1L == 30L) { // limit reached: drop one entry first
			long newCount = (Long) H6.g_2.C(store, RecentKeys.COUNT_KEY, 0L);
			Set<String> oldestSet = new HashSet<>();
			String oldestKey = null;
			String oldestOwner = "";

			// Find the smallest entry across all stored sets.
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) store.a()).entrySet()) {
				if (entry.getValue() instanceof Set) {
					Set<String> set = (Set<String>) entry.getValue();
					for (String k : set) {
						// Oldest means the smallest key by String order; on ties the first one
						// seen is kept.
						if (oldestKey == null || oldestKey.compareTo(k) > 0) {
							oldestKey = k;
							oldestSet = set;
							oldestOwner = ((a0.e_2) entry.getKey()).a;
						}
					}
				}
			}

			// Remove that single element from its set.
			Set<String> updatedSet = new HashSet<>(oldestSet);
			updatedSet.remove(oldestKey);

			store.f(a.a_2.Z(oldestOwner), updatedSet);
			newCount--;
			count = newCount;

			store.f(RecentKeys.COUNT_KEY, count);
		}

		Set<String> keys = new HashSet<>((Collection<String>) H6.g_2.C(store, setKey, new HashSet<String>()));
		keys.add(key);
		store.f(setKey, keys);
		store.f(RecentKeys.COUNT_KEY, count + 1L);
		// Marks this key as the last recorded, so a repeat call takes the early branch.
		store.f(ownerKey, key);
		return null;
	}
}
