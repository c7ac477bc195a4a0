/*
 * Implements Map over a caller-supplied backing map whose values are ValueRef wrappers, so keys
 * stay strongly held while values can be garbage-collected. put wraps each value with the RefType
 * factory, get unwraps it and deletes the entry once its referent is gone, and remove returns the
 * unwrapped old value. All three wrapper classes compare and hash by referent through
 * referentEquals and referentHashCode, and containsValue relies on this. entrySet and values throw
 * UnsupportedOperationException.
 */
package ru.fensazo.android.util;

import androidx.annotation.NonNull;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A map that holds its keys strongly and its values through weak or soft references.
 */
public final class StrongToRefMap<K, V> implements Map<K, V> {
    /**
     * Picks the wrapper put creates. WEAK lets a value go at the next collection once nothing else
     * holds it, while SOFT keeps it until memory runs short.
     */
    public enum RefType {
        WEAK {
            @Override public <T> ValueRef create(T referent) {
                return new WeakValueRef(referent);
            }
        },
        SOFT {
            @Override public <T> ValueRef create(T referent) {
                return new SoftValueRef(referent);
            }
        };

        RefType() {
        }

        /**
         * Builds a new array on every call, so callers can change it without affecting others.
         */
        public static RefType[] allTypes() {
            return new RefType[]{WEAK, SOFT};
        }

        public abstract <T> ValueRef create(T referent);
    }

    public final Map map;
    public final RefType refType;

    /**
     * Creates an instance which wraps its values in weak references.
     */
    public StrongToRefMap(Map<K, ValueRef> weakReferenceMap) {
        this(weakReferenceMap, RefType.WEAK);
    }

    public StrongToRefMap(Map<K, ValueRef> weakReferenceMap, RefType refType) {
        this.map = weakReferenceMap;
        this.refType = refType;
    }

    public void clear() {
        map.clear();
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public boolean containsValue(Object value) {
        // The probe's equals unwraps the stored Weak or Soft wrapper, since it is a
        // java.lang.ref.Reference, and compares the referents.
        return map.containsValue(new StrongValueRef(value));
    }

    @NonNull
    public Set<Map.Entry<K, V>> entrySet() {
        throw new UnsupportedOperationException("not implemented");
    }

    public V get(Object key) {
        // A stored null value becomes a wrapper whose get is null, so the next step treats it like
        // a collected value and removes it.
        ValueRef<V> weakRef = (ValueRef<V>) map.get(key);
        if (weakRef == null) {
            return null;
        }

        V currentValue = weakRef.get();
        if (currentValue == null) {
            // Drops the stale entry so size and containsKey stop counting it, though entries that
            // have not been read since collection are still counted.
            map.remove(key);
        }

        return currentValue;
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    @NonNull
    public Set<K> keySet() {
        return map.keySet();
    }

    public V put(K key, V value) {
        final ValueRef<V> weakValue = refType.create(value);
        // The previous wrapper may already be cleared, so put can return null even when the key
        // was present.
        final ValueRef<V> currentValue = (ValueRef<V>) map.put(key, weakValue);

        if (currentValue == null) {
            return null;
        }
        return currentValue.get();
    }

    public void putAll(@NonNull Map<? extends K, ? extends V> otherMap) {
        for (Map.Entry<? extends K, ? extends V> entry : otherMap.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public V remove(Object key) {
        ValueRef<V> weakRef = (ValueRef<V>) map.remove(key);
        if (weakRef == null) {
            return null;
        }

        return weakRef.get();
    }

    public int size() {
        return map.size();
    }

    @NonNull
    public Collection<V> values() {
        throw new UnsupportedOperationException("not implemented");
    }

    public interface ValueRef<T> {
        T get();
    }

    public static class WeakValueRef<T> extends WeakReference<T> implements ValueRef<T> {
        public WeakValueRef(T referent) {
            super(referent);
        }

        @Override
        public boolean equals(Object o) {
            return StrongValueRef.referentEquals(this, o);
        }

        @Override
        public int hashCode() {
            return StrongValueRef.referentHashCode(this);
        }
    }

    public static class SoftValueRef<T> extends SoftReference<T> implements ValueRef<T> {
        public SoftValueRef(T referent) {
            super(referent);
        }

        @Override
        public boolean equals(Object o) {
            return StrongValueRef.referentEquals(this, o);
        }

        @Override
        public int hashCode() {
            return StrongValueRef.referentHashCode(this);
        }
    }

    public static class StrongValueRef<T> implements ValueRef<T> {
        public T referent;

        public StrongValueRef(T obj) {
            this.referent = obj;
        }

        public T get() {
            return referent;
        }

        /**
         * Only a java.lang.ref.Reference on the right is unwrapped. Two cleared wrappers are
         * equal, since both referents are null.
         */
        public static <T> boolean referentEquals(ValueRef<T> valueRef, Object rhs) {
          T referentA = valueRef.get();
          // unwrap weak and soft references before comparing
          if (rhs instanceof Reference) {
              rhs = ((Reference) rhs).get();
          }

          if (referentA == null) {
              return rhs == null;
          }

          return referentA.equals(rhs);
        }

        /**
         * A null referent hashes to 0, so a wrapper's hash falls to 0 once it is cleared.
         */
        public static <T> int referentHashCode(ValueRef<T> valueRef) {
            T obj = valueRef.get();
            if (obj == null) {
                return 0;
            }

            return obj.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return referentEquals(this, o);
        }

        @Override
        public int hashCode() {
            return referentHashCode(this);
        }
    }
}
