/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivorio.dev27966.app213835;

public final class AdsConfig {
}
