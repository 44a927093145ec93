/*
 * A model type with no fields, returned by the OPTIONS call.
 */
package galvaVan.model;

public class Empty {
}
