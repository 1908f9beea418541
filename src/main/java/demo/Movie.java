/*
 * Implements OpenJPA's PersistenceCapable contract by hand for a movie entity with four persistent
 * fields: actors, id, title and year. The public getters and addActor never touch fields directly;
 * they go through private static pcGet/pcSet accessors, which defer to the attached StateManager
 * when one is set. That manager drives loading and flushing by calling pcReplaceField and
 * pcProvideField with absolute field indices. Each index is pcInheritedFieldCount plus a slot
 * (actors 0, id 1, title 2, year 3), and the slot order must stay identical across pcFieldNames,
 * pcFieldTypes, pcFieldFlags and every switch. The static block registers the class metadata with
 * PCRegistry when the class is initialised.
 */
package demo;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.FetchAttribute;
import org.apache.openjpa.persistence.FetchGroup;
import org.apache.openjpa.persistence.FetchGroups;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.StringId;

/**
 * The OnlyTitle fetch group names title as its only attribute, while actors is always loaded
 * eagerly because of its OneToMany mapping.
 */
@Entity
@FetchGroups(
{@FetchGroup(name = "OnlyTitle", attributes = { @FetchAttribute(name = "title") })
})
public class Movie implements PersistenceCapable {

    // Slot 1, and the only key field; the object id wraps it as a StringId bound to Movie.class.
    @Id
    private String id;
    private String title;
    private int year;
    @OneToMany(fetch = FetchType.EAGER)
    private Set<Actor> actors;

    // Used by pcNewInstance and by the registration in the static block, where no field values are
    // available yet.
    protected Movie() {
        // noop
    }

    // Assigns the fields directly, which is correct only because a freshly built instance has no
    // state manager to notify.
    public Movie(String id, String title, int year) {
        this.id = id;
        this.title = title;
        this.year = year;
    }

    public String getId() {
        return pcGetid(this);
    }

    public String getTitle() {
        return pcGettitle(this);
    }

    // Creates the set lazily through pcSetactors so an attached manager records the change, then
    // reads it again through pcGetactors, because with a manager attached the set call does not
    // itself assign the field.
    public void addActor(Actor actor) {
        if (pcGetactors(this) == null)
            pcSetactors(this, new HashSet<Actor>());
        pcGetactors(this).add(actor);
    }

    public Set<Actor> getActors() {
        return pcGetactors(this);
    }

    public int getYear() {
        return pcGetyear(this);
    }

    public int pcGetEnhancementContractVersion() {
        return 1504673;
    }

    // Resets all four managed fields to their Java defaults, so a new instance carries no values
    // before the manager fills them.
    protected void pcClearFields() {
        actors = null;
        id = null;
        title = null;
        year = 0;
    }

    // Builds an empty instance bound to the given state manager; b asks for the fields to be
    // cleared first.
    public PersistenceCapable pcNewInstance(StateManager s, boolean b) {
        Movie m = new Movie();
        if (b)
            m.pcClearFields();
        m.pcStateManager = s;
        return m;
    }

    // Same as the other overload, but it also copies the key from o, which must be a StringId or
    // the cast throws.
    public PersistenceCapable pcNewInstance(StateManager s, Object o, boolean b) {
        Movie m = new Movie();
        if (b)
            m.pcClearFields();
        m.pcStateManager = s;
        m.pcCopyKeyFieldsFromObjectId(o);
        return m;
    }

    // Must equal the length of pcFieldNames and the number of switch cases in this class.
    protected static int pcGetManagedFieldCount() {
        return 4;
    }

    // Converts the absolute index to a local slot and pulls the new value from the manager; for
    // example, index 2 minus 0 gives slot 2, which sets title from replaceStringField. Index 4 or
    // any negative index throws IllegalArgumentException.
    public void pcReplaceField(int fieldIndex) {
        int fieldID = fieldIndex - pcInheritedFieldCount;
        if (fieldID < 0) {
            throw new IllegalArgumentException();
        }
        switch (fieldID) {
        case 0:
            actors = (Set) pcStateManager.replaceObjectField(this, fieldIndex);
            break;
        case 1:
            id = pcStateManager.replaceStringField(this, fieldIndex);
            break;
        case 2:
            title = pcStateManager.replaceStringField(this, fieldIndex);
            break;
        case 3:
            year = pcStateManager.replaceIntField(this, fieldIndex);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    // Processes the indices in order; an empty array does nothing, and a bad index throws after
    // the earlier slots have already been replaced.
    public void pcReplaceFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            this.pcReplaceField(fieldIndices[i]);
        }
    }

    // The reverse of pcReplaceField: it hands the current raw value of the slot to the manager,
    // using the same index arithmetic and the same out-of-range handling.
    public void pcProvideField(int fieldIndex) {
        int fieldID = fieldIndex - pcInheritedFieldCount;
        if (fieldID < 0) {
            throw new IllegalArgumentException();
        }
        switch (fieldID) {
        case 0:
            pcStateManager.providedObjectField(this, fieldIndex, actors);
            break;
        case 1:
            pcStateManager.providedStringField(this, fieldIndex, id);
            break;
        case 2:
            pcStateManager.providedStringField(this, fieldIndex, title);
            break;
        case 3:
            pcStateManager.providedIntField(this, fieldIndex, year);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            this.pcProvideField(fieldIndices[i]);
        }
    }

    // Copies references, so after slot 0 both instances share one actors set.
    protected void pcCopyField(Movie o, int fieldIndex) {
        int fieldID = fieldIndex - pcInheritedFieldCount;
        if (fieldID < 0) {
            throw new IllegalArgumentException();
        }

        switch (fieldID) {
        case 0:
            actors = o.actors;
            break;
        case 1:
            id = o.id;
            break;
        case 2:
            title = o.title;
            break;
        case 3:
            year = o.year;
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    // Both instances must share the same state manager, and that manager must be non-null; the
    // mismatch check runs first, so two unmanaged instances fail with IllegalStateException.
    public void pcCopyFields(Object o, int[] fieldIndices) {
        Movie m = (Movie) o;
        if (m.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < fieldIndices.length; i++) {
            this.pcCopyField(m, fieldIndices[i]);
        }
    }

    public Object pcGetGenericContext() {
        return (pcStateManager == null) ? null : pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        return (pcStateManager == null) ? null : pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        return (pcStateManager == null) ? false : pcStateManager.isDeleted();
    }

    // Runs RedefinitionHelper.dirtyCheck on the manager before asking isDirty; an unmanaged
    // instance always reports false.
    public boolean pcIsDirty() {
        if (pcStateManager == null)
            return false;
        StateManager sm = pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew() {
        return (pcStateManager == null) ? false : pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        return (pcStateManager == null) ? false : pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        return (pcStateManager == null) ? false : pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        return (pcStateManager == null) ? false : pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if (pcStateManager == null)
            return;
        pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public Object pcGetVersion() {
        return (pcStateManager == null) ? null : pcStateManager.getVersion();
    }

    // An existing manager chooses its own successor through replaceStateManager; only an unmanaged
    // instance takes sm as is.
    public void pcReplaceStateManager(StateManager sm) throws SecurityException {
        if (pcStateManager != null)
            pcStateManager = pcStateManager.replaceStateManager(sm);
        else
            pcStateManager = sm;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object o) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object o) {
        throw new InternalException();
    }

    // Stores the key into slot 1 (id) through the consumer; o must be a StringId.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object o) {
        fc.storeStringField(1 + pcInheritedFieldCount, ((StringId) o).getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object o) {
        id = ((StringId) o).getId();
    }

    // Builds a StringId for Movie from a raw string key, while the no-argument overload uses this
    // instance's current id.
    public Object pcNewObjectIdInstance(Object o) {
        return new StringId(Movie.class, (String) o);
    }

    public Object pcNewObjectIdInstance() {
        return new StringId(Movie.class, this.id);
    }

    // Each pcGet accessor reads the raw field directly when the instance is unmanaged; otherwise
    // it first reports the access through accessingField with the field's absolute index, then
    // returns the field.
    private static final Set pcGetactors(Movie m) {
        if (m.pcStateManager == null) {
            return m.actors;
        } else {
            int field = pcInheritedFieldCount + 0;
            m.pcStateManager.accessingField(field);
            return m.actors;
        }
    }

    // Each pcSet accessor assigns the field directly when the instance is unmanaged; otherwise it
    // passes the old and new values to the manager with SET_USER and leaves the field itself
    // unassigned here.
    private static final void pcSetactors(Movie m, Set val) {
        if (m.pcStateManager == null) {
            m.actors = val;
        } else {
            m.pcStateManager.settingObjectField(m, pcInheritedFieldCount + 0, m.actors, val, StateManager.SET_USER);
        }
    }

    private static final String pcGetid(Movie m) {
        if (m.pcStateManager == null) {
            return m.id;
        } else {
            int field = pcInheritedFieldCount + 1;
            m.pcStateManager.accessingField(field);
            return m.id;
        }
    }

    private static final void pcSetid(Movie m, String val) {
        if (m.pcStateManager == null) {
            m.id = val;
        } else {
            m.pcStateManager.settingStringField(m, pcInheritedFieldCount + 1, m.id, val, StateManager.SET_USER);
        }
    }

    private static final String pcGettitle(Movie m) {
        if (m.pcStateManager == null) {
            return m.title;
        } else {
            int field = pcInheritedFieldCount + 2;
            m.pcStateManager.accessingField(field);
            return m.title;
        }
    }

    private static final void pcSettitle(Movie m, String val) {
        if (m.pcStateManager == null) {
            m.title = val;
        } else {
            m.pcStateManager.settingStringField(m, pcInheritedFieldCount + 2, m.title, val, StateManager.SET_USER);
        }
    }

    private static final int pcGetyear(Movie m) {
        if (m.pcStateManager == null) {
            return m.year;
        } else {
            int field = pcInheritedFieldCount + 3;
            m.pcStateManager.accessingField(field);
            return m.year;
        }
    }

    private static final void pcSetyear(Movie m, int val) {
        if (m.pcStateManager == null) {
            m.year = val;
        } else {
            m.pcStateManager.settingIntField(m, pcInheritedFieldCount + 3, m.year, val, StateManager.SET_USER);
        }
    }

    // Returns a three-way answer. A manager decides when one is attached. Without one, any
    // detached state other than null or DESERIALIZED means detached; otherwise the result is null,
    // meaning unknown, because pcisDetachedStateDefinitive returns false.
    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } else {
            if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
                return Boolean.TRUE;
            } else {
                if (!pcisDetachedStateDefinitive()) {
                    return null;
                }
                return Boolean.FALSE;
            }
        }
    }

    private boolean pcisDetachedStateDefinitive() {
        return false;
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object o) {
        pcDetachedState = o;
    }
    // Zero, matching the null pcPCSuperclass, so absolute indices equal local slots.
    private static int pcInheritedFieldCount = 0;
    // This order defines the slot numbers used by every switch and accessor above.
    private static String[] pcFieldNames = { "actors", "id", "title", "year" };
    private static Class[] pcFieldTypes = { Set.class, String.class, String.class, int.class, };
    private static byte[] pcFieldFlags = { 10, 26, 26, 26, };
    private static Class pcPCSuperclass = null;
    // Transient, so serialising an instance does not carry its manager with it.
    protected transient StateManager pcStateManager;
    static {
        // Runs after the static arrays above are initialised, since static initialisers execute in
        // textual order; moving this block earlier would register null metadata.
        PCRegistry.register(Movie.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Movie",
                new Movie());
    }
    // Holds detached state for an unmanaged instance; pcIsDetached compares it against null and
    // PersistenceCapable.DESERIALIZED.
    private transient Object pcDetachedState;
}
