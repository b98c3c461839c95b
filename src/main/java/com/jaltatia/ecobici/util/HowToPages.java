/*
 * Resource-name keys for five how-to pages; index i in titleKeys and index i in descriptionKeys
 * belong to the same page.
 */
package com.jaltatia.ecobici.util;

public interface HowToPages {
    String[] titleKeys = {"how_to_first_page_title","how_to_second_page_title","how_to_third_page_title","how_to_fourth_page_title","how_to_fifth_page_title"};
    String[] descriptionKeys = {"how_to_first_page_descr","how_to_second_page_descr","how_to_third_page_descr","how_to_fourth_page_descr","how_to_fifth_page_descr"};
}
