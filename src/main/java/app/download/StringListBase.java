package app.download;

import java.util.List;

import generic.GenericListBase;

/**
 * Fixes the type parameter of GenericListBase to a list of strings.
 */
class StringListBase extends GenericListBase<List<String>> {
}
