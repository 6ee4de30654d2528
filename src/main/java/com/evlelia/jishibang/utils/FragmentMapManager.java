/*
 * Caches fragments by fully qualified class name, so each class is instantiated at most once
 * through this manager and later lookups return the same object. Lookups by Class or by name both
 * go through getFragment(String), which creates a missing fragment by reflection.
 */
package com.evlelia.jishibang.utils;

import android.support.v4.app.Fragment;

import java.util.HashMap;
import java.util.Map;

public class FragmentMapManager{

    /**
     * Static map filled by the single instance; it is created in the constructor, which runs once.
     */
    private static Map<String,Fragment> mFragmentMap=null;

    private FragmentMapManager(){
        if (mFragmentMap == null)
            mFragmentMap = new HashMap<String,Fragment>();
    }

    private static class Hodler{
        /**
         * The JVM initializes Hodler on the first getInstance call, and the single instance is
         * created then.
         */
        private static final FragmentMapManager INSTANCE=new FragmentMapManager();
    }

    public static final FragmentMapManager getInstance(){
        return Hodler.INSTANCE;
    }
    public boolean includeFragment(String fragmentTag){
        return mFragmentMap.containsKey(fragmentTag);
    }

    public Fragment getFragment(Class<?> fragmentClass) {
        return getFragment(fragmentClass.getName());
    }

        public Fragment getFragment(String fragmentTag) {
            Fragment f;
            if(includeFragment(fragmentTag)) {
                f = mFragmentMap.get(fragmentTag);
            }
            else {
               f= (Fragment)instanceClassforName(fragmentTag);
                mFragmentMap.put(fragmentTag, f);
            }
            return f;
        }

    private Object instanceClassforName(String className){
        try {
            // Needs a fully qualified class name and an accessible no-argument constructor; on any
            // of the three caught errors the stack trace is printed and null is returned.
            final Class<?>fragmentclass=Class.forName(className);
            return fragmentclass.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

}
