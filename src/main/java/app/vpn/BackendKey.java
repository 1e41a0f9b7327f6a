/*
 * Immutable value that combines a VPN service, an integer id and key material. Equality and
 * hashing cover all three fields, and toString gives a bracketed, labelled form.
 */
package app.vpn;

import java.util.Objects;

import model.KeyedValue;
import crypto.KeyMaterial;

import org.amnezia.awg.backend.AbstractBackend$VpnService;

public final class BackendKey extends KeyedValue {

    public final AbstractBackend$VpnService service;

    public final int id;

    public final KeyMaterial config;

    public BackendKey(AbstractBackend$VpnService vpnService, int configId, KeyMaterial keyMaterial) {
        this.service = vpnService;
        this.id = configId;
        this.config = keyMaterial;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when the other object is a BackendKey and id, service and config all match.
        // Objects.equals makes a null field equal only to a null field.
        if (o instanceof BackendKey) {
            final BackendKey key = (BackendKey) o;

            if (this.id == key.id) {
                if (Objects.equals(this.service, key.service)) {
                    if (Objects.equals(this.config, key.config)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Computes (hash(service) + id*31)*31 + hash(config), where null fields hash to 0. For
        // example, id 2 with both objects null gives (0 + 62)*31 + 0 = 1922.
        return Objects.hashCode(this.config) +
                ((Objects.hashCode(this.service) + (this.id * 31)) * 31);

    }

    // Record-style output: ClassName[q=..., r=..., s=...]
    @Override
    public String toString() {
        final Object[] values = {this.service, Integer.valueOf(this.id), this.config};
        // Labels are matched to values by index, so this string must keep three entries in the
        // same order as the values array.
        final String names = "q;r;s";
        final String[] parts;
        if (names.length() == 0) {
            parts = new String[0];
        } else {
            parts = names.split(";");
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(BackendKey.class.getSimpleName());
        sb.append("[");
        for (int i = 0; i < parts.length; i++) {
            sb.append(parts[i]);
            sb.append("=");
            sb.append(values[i]);
            // The separator is appended only between entries, giving for example BackendKey[q=...,
            // r=5, s=...].
            if (i != parts.length - 1) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }
}
