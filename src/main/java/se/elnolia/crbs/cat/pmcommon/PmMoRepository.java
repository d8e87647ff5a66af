package se.elnolia.crbs.cat.pmcommon;

/**
 * Reads an MO instance's class from its local distinguished name, whose last part is
 * "Class=id" (for example "Equipment=1,RiPort=2" is an RiPort).
 */
public class PmMoRepository extends PmBase implements PmMoRepositoryI {

    public String getMoClassName(final String moLocalDistinguishedName) {
        enter("getMoClassName");
        final String last = moLocalDistinguishedName
                .substring(moLocalDistinguishedName.lastIndexOf(',') + 1);
        final int equals = last.indexOf('=');
        return equals < 0 ? last : last.substring(0, equals);
    }
}
