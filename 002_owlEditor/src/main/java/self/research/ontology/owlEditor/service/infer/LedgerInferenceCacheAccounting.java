package self.research.ontology.owlEditor.service.infer;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import self.research.ontology.common.admission.CacheAccount;
import self.research.ontology.common.admission.ReservationLedger;
import self.research.ontology.owlEditor.service.RetainedMemory;

/**
 * Cache accounting for inferred snapshots, charged to the {@code inferenceSnapshots} account of the
 * {@link ReservationLedger} when one is available, otherwise to a detached account from
 * {@link RetainedMemory#detachedAccount}.
 */
@Component
public class LedgerInferenceCacheAccounting implements InferenceCacheAccounting {

    /** The ledger cache-account name. */
    public static final String ACCOUNT_NAME = "inferenceSnapshots";

    private final CacheAccount account;

    /**
     * Marks this as the constructor Spring injects, since there are two public constructors.
     */
    @Autowired
    public LedgerInferenceCacheAccounting(ObjectProvider<ReservationLedger> ledger) {
        // The ledger bean is optional; without it, charges still go to a CacheAccount, so add and
        // remove behave the same either way.
        ReservationLedger found = ledger.getIfAvailable();
        this.account = found != null
                ? found.cacheAccount(ACCOUNT_NAME)
                : RetainedMemory.detachedAccount(ACCOUNT_NAME);
    }

    /** Constructed over an explicit account. */
    public LedgerInferenceCacheAccounting(CacheAccount account) {
        // The given account is used as is, with no ledger lookup.
        this.account = account;
    }

    /** The underlying ledger account. */
    public CacheAccount account() {
        return account;
    }

    @Override
    public void add(long bytes) {
        // Amounts are in bytes; each add needs a matching remove for the account to return to its
        // earlier total.
        account.add(bytes);
    }

    @Override
    public void remove(long bytes) {
        account.remove(bytes);
    }
}
