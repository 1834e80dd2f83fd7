/*
 * Stand-in for appcompat-v7's ActionBar, which no registry serves: a thin wrapper over the
 * framework action bar and its navigation tabs.
 */
package android.support.v7.app;

import android.app.FragmentTransaction;
import android.support.v4.app.FragmentActivity;

/**
 * Unlike appcompat, where ActionBar is abstract, this stub is a concrete class that forwards every
 * call to the framework action bar.
 */
public class ActionBar {
    public static final int NAVIGATION_MODE_TABS = android.app.ActionBar.NAVIGATION_MODE_TABS;

    private final FragmentActivity activity;
    private final android.app.ActionBar bar;

    ActionBar(FragmentActivity activity) {
        this.activity = activity;
        this.bar = activity.getActionBar();
    }

    public void hide() {
        bar.hide();
    }

    public void show() {
        bar.show();
    }

    public void setNavigationMode(int mode) {
        bar.setNavigationMode(mode);
    }

    public void setSelectedNavigationItem(int position) {
        bar.setSelectedNavigationItem(position);
    }

    public Tab newTab() {
        return new Tab(bar.newTab());
    }

    public void addTab(Tab tab, boolean setSelected) {
        bar.addTab(tab.tab, setSelected);
    }

    public interface TabListener {
        void onTabSelected(Tab tab, android.support.v4.app.FragmentTransaction ft);

        void onTabUnselected(Tab tab, android.support.v4.app.FragmentTransaction ft);

        void onTabReselected(Tab tab, android.support.v4.app.FragmentTransaction ft);
    }

    public class Tab implements android.app.ActionBar.TabListener {
        private final android.app.ActionBar.Tab tab;
        private TabListener listener;

        Tab(android.app.ActionBar.Tab tab) {
            this.tab = tab;
        }

        public Tab setText(CharSequence text) {
            tab.setText(text);
            return this;
        }

        public Tab setTabListener(TabListener listener) {
            this.listener = listener;
            tab.setTabListener(this);
            return this;
        }

        public int getPosition() {
            return tab.getPosition();
        }

        private android.support.v4.app.FragmentTransaction begin() {
            return activity.getSupportFragmentManager().beginTransaction().disallowAddToBackStack();
        }

        private void end(android.support.v4.app.FragmentTransaction ft) {
            if (!ft.isEmpty()) ft.commit();
        }

        @Override
        public void onTabSelected(android.app.ActionBar.Tab t, FragmentTransaction unused) {
            android.support.v4.app.FragmentTransaction ft = begin();
            listener.onTabSelected(this, ft);
            end(ft);
        }

        @Override
        public void onTabUnselected(android.app.ActionBar.Tab t, FragmentTransaction unused) {
            android.support.v4.app.FragmentTransaction ft = begin();
            listener.onTabUnselected(this, ft);
            end(ft);
        }

        @Override
        public void onTabReselected(android.app.ActionBar.Tab t, FragmentTransaction unused) {
            android.support.v4.app.FragmentTransaction ft = begin();
            listener.onTabReselected(this, ft);
            end(ft);
        }
    }
}
