// Stand-in for NeoForge's Transaction: changes apply at once, so commit only closes it.
package net.neoforged.neoforge.transfer.transaction;

public final class Transaction implements TransactionContext, AutoCloseable {
    public static Transaction openRoot() {
        return new Transaction();
    }

    public void commit() {
    }

    @Override
    public void close() {
    }
}
