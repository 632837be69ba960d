package gestioneFatture;

/**
 * The same connection as it.tnx.Db, under the name some callers use.
 */
public class Db extends it.tnx.Db {
}
