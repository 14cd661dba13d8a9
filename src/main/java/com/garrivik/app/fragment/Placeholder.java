/*
 * Package-private class with no fields, methods or behaviour.
 */
package com.garrivik.app.fragment;

class Placeholder {
}
