/*
 * Reuses the tutorial fragment unchanged, showing the same five-page pager.
 */
package com.jaltatia.ecobici.map;

public class TutorialHostFragment extends TutorialFragment {
}
