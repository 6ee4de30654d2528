package com.evlelia.jishibang.utils;

/**
 * Only the type of an unused field in ToCertificationUserFragment; the city picker shown is
 * widget.SelectProvinceCityDialog.
 */
public class SelectCityDialog {
}
