/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.garrivik.app.activity;

class UnusedPlaceholder {}
