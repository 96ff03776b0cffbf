/*
 * Adapts a JSONArray of objects to the List<JSONObject> interface. Objects are loaded through the
 * constructor or addList, and most List calls go to the copied list. deleteList removes entries
 * from that list only. refreshArray then carries those removals back by pruning the "list" array
 * of the object passed to setResource, so setResource must be called before refreshArray.
 */
package com.alderix.otg.utils.jsonutils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two backing stores: list holds the objects copied at construction, while mArray is the source
 * JSONArray. Adds, addList and clear change both; removals and set change list only, so toArray,
 * which reads mArray, can disagree with list after them.
 */
public class JSONList implements List<JSONObject> {

    /**
     * Starts empty, so add and toArray work on a list built with the no-argument constructor.
     */
    private JSONArray mArray = new JSONArray();
    private List<JSONObject> list;
    /**
     * The object whose "list" array refreshArray prunes in place. It stays null until setResource
     * is called.
     */
    private JSONObject mResourceJSONObject;

    public JSONList() {
        this.list = new ArrayList<>();
    }

    /**
     * A null array yields an empty list over an empty mArray.
     */
    public JSONList(JSONArray array) {
        this.list = new ArrayList<JSONObject>();
        if (array != null) {
            // Keeps the caller's array itself, not a copy, so later add calls also change the
            // caller's JSONArray.
            this.mArray = array;
            for (int i = 0; i < mArray.length(); i++) {
                try {
                    // getJSONObject throws for a non-object element, which is printed and skipped.
                    // For [obj, 5, obj], list therefore holds 2 entries while mArray still has 3.
                    list.add(mArray.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces mArray, and list with its objects.
     */
    public void addList(JSONArray array) {
        // The array must not be null, because mArray.length() is called on it directly below.
        this.mArray = array;
        list.clear();
        for (int i = 0; i < mArray.length(); i++) {
            try {
                list.add(mArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteList(List<JSONObject> deletList){
        if(deletList!=null && deletList.size() > 0){
            for(JSONObject object : deletList){
                // Removes only the first matching entry for each element, and leaves mArray
                // unchanged.
                list.remove(object);
                Log.d(null,"JSON_Delete_List:"+object.toString());

            }
        }
    }

    public void setResource(JSONObject jsonObject){
        this.mResourceJSONObject = jsonObject;
    }

    public JSONObject refreshArray()throws JSONException{
        for (JSONObject jsonObject :list){
        }
        // getJSONArray throws JSONException when the key is missing or its value is not an array.
        JSONArray listArray = mResourceJSONObject.getJSONArray(JSONConstant.LIST);
        // Drops the elements of the resource's "list" array that are no longer in list, as after
        // deleteList.
        for (int i = listArray.length() - 1; i >= 0; i--) {
            // Walking backwards keeps the unvisited indices valid as each remove shifts later
            // elements down. For example, [a,b,c] with list [a,c] checks c (kept), then b
            // (removed), then a (kept), giving [a,c].
            if (!list.contains(listArray.opt(i)))
                listArray.remove(i);
        }
        // Returns the same resource object, now modified.
        return mResourceJSONObject;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public boolean contains(Object object) {
        return list.contains(object);
    }

    @Override
    public Iterator<JSONObject> iterator() {
        return list.iterator();
    }

    @Override
    public Object[] toArray() {
        // Reads mArray, not list. A single non-object element makes getJSONObject throw, and the
        // whole result is then an empty array.
        Object[] array;
        if (this.mArray != null) {
            try {
                array = new Object[mArray.length()];
                for (int i = 0; i < mArray.length(); i++) {
                    array[i] = mArray.getJSONObject(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return new Object[0];
            }
        } else {
            return new Object[0];
        }
        return array;
    }

    @Override
    public <T> T[] toArray(T[] ts) {
        // Unlike toArray(), this version reads list.
        return list.toArray(ts);
    }

    @Override
    public boolean add(JSONObject jsonObject) {
        // Appends to both stores, so size, iterator and toArray all see the new object.
        mArray.put(jsonObject);
        return list.add(jsonObject);
    }

    @Override
    public boolean remove(Object object) {
        return list.remove(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return list.containsAll(collection);
    }

    @Override
    public boolean addAll(Collection<? extends JSONObject> collection) {
        // Goes through add(JSONObject), so both stores grow. It returns true even when the
        // collection is empty.
        for (JSONObject jsonObject : collection) {
            add(jsonObject);
        }
        return true;
    }

    @Override
    public boolean addAll(int i, Collection<? extends JSONObject> collection) {
        int index = i;
        for (JSONObject jsonObject : collection) {
            // The index advances after each insert, which keeps the collection's order. Inserting
            // [x,y] at 1 into [a,b] gives [a,x,y,b].
            add(index++, jsonObject);
        }
        return true;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return list.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return list.retainAll(collection);
    }

    @Override
    public void clear() {
        // Swaps in a new array instead of emptying the old one, so an array passed in from outside
        // keeps its elements.
        this.mArray = new JSONArray();
        list.clear();
    }

    @Override
    public JSONObject get(int i) {
        return list.get(i);
    }

    @Override
    public JSONObject set(int i, JSONObject jsonObject) {
        return list.set(i,jsonObject);
    }

    @Override
    public void add(int i, JSONObject jsonObject) {
        // This runs first, so an out-of-range i throws IndexOutOfBoundsException before mArray is
        // touched.
        list.add(i, jsonObject);
        try {
            // JSONArray.put(int, …) overwrites the slot, so the later elements move up one first.
            for (int j = mArray.length(); j > i; j--)
                mArray.put(j, mArray.opt(j - 1));
            // Trace for mArray [a,b] and i=0: put(2,b), then put(1,a), then this put(0,x) gives
            // [x,a,b].
            mArray.put(i,jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject remove(int i) {
        // mArray keeps the element, so toArray() still returns it.
        return list.remove(i);
    }

    @Override
    public int indexOf(Object object) {
        return list.indexOf(object);
    }

    @Override
    public int lastIndexOf(Object object) {
        return list.lastIndexOf(object);
    }

    @Override
    public ListIterator<JSONObject> listIterator() {
        return list.listIterator();
    }

    @Override
    public ListIterator<JSONObject> listIterator(int i) {
        return list.listIterator(i);
    }

    @Override
    public List<JSONObject> subList(int i, int i1) {
        // A view backed by list only, so changes made through it never reach mArray.
        return list.subList(i, i1);
    }

}
