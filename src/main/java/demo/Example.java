/*
 * Runs three sessions against the "movies" persistence unit: the first stores a movie with two
 * actors, the second reads it back in full, and the third reads it with only OpenJPA's OnlyTitle
 * fetch group active. Each session uses its own EntityManager, closed before the next one opens,
 * and the factory is closed last.
 */
package demo;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.openjpa.persistence.FetchPlan;
import org.apache.openjpa.persistence.OpenJPAPersistence;

public class Example {

    public static void main(String[] args) {
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("movies");

        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        Actor hanks = new Actor("a1", "Tom Hanks");
        Actor ryan = new Actor("a2", "Meg Ryan");
        Movie movie = new Movie("m1", "Sleepless in Seattle", 1993);
        movie.addActor(hanks);
        movie.addActor(ryan);
        em.persist(hanks);
        em.persist(ryan);
        em.persist(movie);
        em.getTransaction().commit();
        em.close();

        // A fresh EntityManager starts with an empty persistence context, so this find cannot hand
        // back the instance persisted above.
        em = emf.createEntityManager();
        Movie found = em.find(Movie.class, "m1");
        System.out.println("Stored: " + found.getId() + ", " + found.getTitle() + ", " + found.getYear());
        // The cast is walked before close, while the movie is still managed and its actors can
        // still be loaded.
        for (Actor actor : found.getActors())
            System.out.println("  cast: " + actor.getName());
        em.close();

        em = emf.createEntityManager();
        FetchPlan plan = OpenJPAPersistence.cast(em).getFetchPlan();
        plan.removeFetchGroup(FetchPlan.GROUP_DEFAULT);
        plan.addFetchGroup("OnlyTitle");
        Movie titleOnly = em.find(Movie.class, "m1");
        em.close();
        System.out.println("Title only: " + titleOnly.getTitle() + ", year " + titleOnly.getYear()
                + ", actors " + titleOnly.getActors());

        emf.close();
    }
}
