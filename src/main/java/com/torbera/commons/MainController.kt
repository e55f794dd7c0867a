package com.torbera.commons

/**
 * The main activity's controller slot; this version of the app sets none.
 */
class MainController
