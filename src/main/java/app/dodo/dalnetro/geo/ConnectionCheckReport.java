/*
 * Value object bundling the DNS, HTTPS and speed ProbeResult outcomes with a list of
 * recommendation keys, compared field by field.
 */
package app.dodo.dalnetro.geo;

import java.util.ArrayList;

public final class ConnectionCheckReport {
    public final ProbeResult dns;
    public final ProbeResult https;
    public final ProbeResult speed;
    public final ArrayList recommendationKeys;

    public ConnectionCheckReport(ProbeResult dns, ProbeResult https, ProbeResult speed, ArrayList rules) {
        this.dns = dns;
        this.https = https;
        this.speed = speed;
        this.recommendationKeys = rules;
    }

    @Override
    public boolean equals(Object o) {
        // All four fields are dereferenced, so a null field makes equals throw
        // NullPointerException, and hashCode has the same precondition.
        if (this != o) {
            if (o instanceof ConnectionCheckReport) {
                ConnectionCheckReport other = (ConnectionCheckReport) o;
                if (dns.equals(other.dns) && https.equals(other.https) && speed.equals(other.speed)
                        && recommendationKeys.equals(other.recommendationKeys)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier fold, ((dns·31 + https)·31 + speed)·31 + keys, so equal reports,
        // which compare every field, hash alike.
        int result = dns.hashCode() * 31;
        result = (https.hashCode() + result) * 31;
        result = (speed.hashCode() + result) * 31;
        return recommendationKeys.hashCode() + result;
    }

    @Override
    public String toString() {
        // Prints under the name Report, not the class name.
        return "Report(dns=" + dns + ", https=" + https + ", speed=" + speed + ", recommendationKeys=" + recommendationKeys + ")";
    }

}
