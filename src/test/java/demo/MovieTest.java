/*
 * Tests how Movie and Actor are stored, found, changed and removed through the "movies"
 * persistence unit, then checks the OpenJPA methods on Movie that those jobs rest on. One factory
 * is opened before all tests and closed after them, and each test opens and closes its own
 * EntityManagers. The store helper persists a movie with its cast in one transaction. The two
 * names helpers turn a cast, or a list of names, into sets, so casts compare regardless of order.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.openjpa.persistence.FetchPlan;
import org.apache.openjpa.persistence.OpenJPAPersistence;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.StringId;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MovieTest {

    /**
     * Tests share this factory and its database, so each test uses its own movie ids to keep rows
     * from colliding.
     */
    private static EntityManagerFactory emf;

    @BeforeClass
    public static void open() {
        emf = Persistence.createEntityManagerFactory("movies");
    }

    @AfterClass
    public static void close() {
        emf.close();
    }

    // Persists a movie with one actor per name, the ids made from the movie's id.
    private static Movie store(String id, int year, String... names) {
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        Movie movie = new Movie(id, "Title " + id, year);
        for (String name : names) {
            // For example, store("find", 1971, "Ann") gives the actor id "find-Ann"; the same name
            // twice in one call would give a duplicate id.
            Actor actor = new Actor(id + "-" + name, name);
            em.persist(actor);
            movie.addActor(actor);
        }
        em.persist(movie);
        em.getTransaction().commit();
        em.close();
        return movie;
    }

    /**
     * Throws NullPointerException if the movie's actor collection is null, as the for loop
     * dereferences it.
     */
    private static Set<String> names(Movie movie) {
        Set<String> names = new HashSet<String>();
        for (Actor actor : movie.getActors())
            names.add(actor.getName());
        return names;
    }

    private static Set<String> names(String... names) {
        Set<String> set = new HashSet<String>();
        for (String name : names)
            set.add(name);
        return set;
    }

    // The jobs

    @Test
    public void movieInMemoryCollectsItsCast() {
        Movie movie = new Movie("mem", "Alone", 2001);
        assertEquals("mem", movie.getId());
        assertEquals("Alone", movie.getTitle());
        assertEquals(2001, movie.getYear());
        // The collection is null until the first addActor, so addActor has to create it.
        assertNull(movie.getActors());
        movie.addActor(new Actor("mem-1", "Ann"));
        movie.addActor(new Actor("mem-2", "Bob"));
        assertEquals(names("Ann", "Bob"), names(movie));
    }

    @Test
    public void storedMovieIsFoundByIdAndByYear() {
        store("find", 1971, "Ann", "Bob");
        EntityManager em = emf.createEntityManager();
        Movie found = em.find(Movie.class, "find");
        assertEquals("Title find", found.getTitle());
        assertEquals(1971, found.getYear());
        assertEquals(names("Ann", "Bob"), names(found));
        // getSingleResult succeeds only while no other stored movie has the year 1971; a second
        // one would make it throw.
        Movie queried = em.createQuery("select m from Movie m where m.year = :year", Movie.class)
                .setParameter("year", 1971).getSingleResult();
        assertEquals("find", queried.getId());
        // JPA's find returns null for an unknown id rather than throwing.
        assertNull(em.find(Movie.class, "unknown"));
        em.close();
    }

    @Test
    public void onlyTitleLoadsTheTitleAlone() {
        store("title", 1982, "Ann");
        EntityManager em = emf.createEntityManager();
        FetchPlan plan = OpenJPAPersistence.cast(em).getFetchPlan();
        // Removing the default group leaves OnlyTitle as the only group for later finds on this
        // EntityManager.
        plan.removeFetchGroup(FetchPlan.GROUP_DEFAULT);
        plan.addFetchGroup("OnlyTitle");
        Movie managed = em.find(Movie.class, "title");
        // While the movie is managed, reading the year still loads it despite the plan.
        assertEquals(1982, managed.getYear());
        // Clearing empties the persistence context, so the next find builds a new instance under
        // the plan instead of reusing the one whose year was loaded.
        em.clear();
        Movie detached = em.find(Movie.class, "title");
        // After close the movie is detached, so the fields the plan skipped keep their Java
        // defaults, 0 and null.
        em.close();
        assertEquals("Title title", detached.getTitle());
        assertEquals(0, detached.getYear());
        assertNull(detached.getActors());
    }

    @Test
    public void changedCastIsStored() {
        store("change", 1990, "Ann");
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        Movie managed = em.find(Movie.class, "change");
        Actor bob = new Actor("change-Bob", "Bob");
        em.persist(bob);
        managed.addActor(bob);
        // Adding to the cast of a managed movie marks it dirty, which is what makes the commit
        // write the new actor.
        assertTrue(managed.pcIsDirty());
        em.getTransaction().commit();
        em.close();

        em = emf.createEntityManager();
        Movie detached = em.find(Movie.class, "change");
        em.close();
        assertEquals(names("Ann", "Bob"), names(detached));
        Actor cy = new Actor("change-Cy", "Cy");
        // This change is made while the movie is detached, so only the merge below carries it into
        // the database.
        detached.addActor(cy);
        em = emf.createEntityManager();
        em.getTransaction().begin();
        em.persist(cy);
        em.merge(detached);
        em.getTransaction().commit();
        em.close();

        em = emf.createEntityManager();
        assertEquals(names("Ann", "Bob", "Cy"), names(em.find(Movie.class, "change")));
        em.close();
    }

    @Test
    public void removedMovieIsGone() {
        // No names are passed, so the movie is stored without actors.
        store("remove", 2005);
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        Movie movie = em.find(Movie.class, "remove");
        em.remove(movie);
        // The movie reports itself deleted at once, before the commit.
        assertTrue(movie.pcIsDeleted());
        em.getTransaction().commit();
        assertNull(em.find(Movie.class, "remove"));
        em.close();
    }

    @Test
    public void detachedStateFollowsTheEntityManager() {
        Movie movie = new Movie("state", "State", 2010);
        // pcIsDetached returns a Boolean with three states: null for a new instance, FALSE while
        // managed and TRUE after its EntityManager closes.
        assertNull(movie.pcIsDetached());
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        em.persist(movie);
        assertEquals(Boolean.FALSE, movie.pcIsDetached());
        assertTrue(movie.pcIsNew());
        assertTrue(movie.pcIsPersistent());
        em.getTransaction().commit();
        em.close();
        assertEquals(Boolean.TRUE, movie.pcIsDetached());
    }

    // The contract with OpenJPA that the jobs rest on

    @Test
    public void copyFieldsNeedsOneSharedStateManager() {
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        Movie managed = new Movie("copy", "Copy", 2020);
        em.persist(managed);
        try {
            // A managed movie cannot copy fields from an instance that does not share its state
            // manager.
            managed.pcCopyFields(new Movie("other", "Other", 2020), new int[] { 2 });
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Rolling back keeps the "copy" movie out of the database.
        em.getTransaction().rollback();
        em.close();
        try {
            // With neither instance managed there is no state manager, and the copy fails with
            // IllegalStateException instead.
            new Movie("a", "A", 1).pcCopyFields(new Movie("b", "B", 2), new int[] { 2 });
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void fieldIndexOutsideTheFourIsRefused() {
        Movie movie = new Movie("index", "Index", 2000);
        // Both provide and replace have to refuse each of these indexes.
        for (int index : new int[] { -1, 4 }) {
            try {
                movie.pcProvideField(index);
                fail();
            } catch (IllegalArgumentException expected) {
            }
            try {
                movie.pcReplaceField(index);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void objectIdsCarryTheMovieId() {
        Movie movie = new Movie("oid", "Oid", 1999);
        // The object id is a StringId that holds the movie's id and the Movie type.
        StringId oid = (StringId) movie.pcNewObjectIdInstance();
        assertEquals("oid", oid.getId());
        assertEquals(Movie.class, oid.getType());
        // The new instance takes only its key from the object id; title and year stay at their
        // defaults.
        Movie fresh = (Movie) movie.pcNewInstance(null, oid, true);
        assertEquals("oid", fresh.getId());
        assertNull(fresh.getTitle());
        assertEquals(0, fresh.getYear());
        try {
            // Copying key fields into an existing StringId is refused with InternalException.
            movie.pcCopyKeyFieldsToObjectId(oid);
            fail();
        } catch (InternalException expected) {
        }
    }
}
