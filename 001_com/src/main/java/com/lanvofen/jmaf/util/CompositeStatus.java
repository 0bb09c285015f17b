/*
 * Aggregates the statuses of many sources into one status kept by a SimpleStatusSource. It listens
 * to each source and keeps a count per status code. Every set, clear or change adjusts a count and
 * recomputes the status, with error outranking downloading, then ok, then neutral. Sources
 * currently set are kept in a list, so getStatusDescription can pick the descriptions of those
 * whose status matches. setCustomError forces an error status and text; while customError is
 * non-null, recomputed statuses are stored in fields instead of published.
 */
package com.lanvofen.jmaf.util;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.util.Debug;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Status that is composed from the statuses of the sources it aggregates.
 * Listener handling and the resulting status are delegated to a
 * SimpleStatusSource.
 *
 */

public class CompositeStatus
    implements StatusListener,
               StatusSource
{
    /**
     * While non-null, updateStatus saves its result in status and statusDescription instead of
     * setting it on simpleSource.
     */
    public String                 customError;
    public int                    status;
    public OpinionInfoListener         statusDescription;
    public SimpleStatusSource     simpleSource;
    private int neutralCount = 0; // state
    private int errorCount = 0;
    private int downloadingCount = 0;
    private int okCount = 0;
    /**
     * Filled by onStatusSet and emptied by onStatusCleared. A source set twice appears twice, and
     * remove drops one entry.
     */
    private List sources = new ArrayList(); // the objects composing us

    /**
     * When true, the status description is built by concatenating the distinct
     * descriptions of all sources sharing the composite status, separated by "<br>".
     */
    private boolean statusDescriptionComposite = false;

    public CompositeStatus()
    {
        customError = null;
        status = 0;
        statusDescription = null;
        simpleSource = new SimpleStatusSource(this, 0);
    }

    public void addStatusListener(StatusListener listener)
    {
        simpleSource.addStatusListener(listener);
    }

    public void removeStatusListener(StatusListener listener)
    {
        simpleSource.removeStatusListener(listener);
    }

    public int getStatus()
    {
        return simpleSource.getStatus();
    }
    /**
     * Returns the status description. If not composite: returns the description
     * of the first source whose status matches the composite status. If composite:
     * returns the concatenated descriptions of all matching sources.
     */
    public OpinionInfoListener getStatusDescription()
    {
        // With no source to match against, falls back to the description simpleSource holds.
        if (sources.isEmpty())
        {
            return simpleSource.getStatusDescription();
        }

        int satusComposite = simpleSource.getStatus();

        if (isStatusDescriptionComposite())
        {
            int numSources = sources.size();
            // The set drops duplicate text, and its iteration order is unspecified, so the joined
            // order can vary between calls.
            Set soleDescriptions = new HashSet();
            for (int i = 0; i < numSources; i++)
            {
                StatusSource statusSource = (StatusSource) sources.get(i);
                if (statusSource.getStatus() == satusComposite)
                {
                    OpinionInfoListener sourceDescription = statusSource.getStatusDescription();
                    if (sourceDescription != null && sourceDescription.toString() != null)
                    {
                        soleDescriptions.add(sourceDescription.toString());
                    }
                }
            }

            // Concatenate all the soleDescriptions
            if (soleDescriptions.size() > 0)
            {
                StringBuilder concatenatedDescriptions = new StringBuilder();
                for (Iterator i = soleDescriptions.iterator(); i.hasNext();)
                {
                    String description = (String) i.next();
                    concatenatedDescriptions.append(description).append("<br>");
                }
                // Cuts the trailing "<br>" (4 characters): descriptions A and B give "A<br>B" or
                // "B<br>A".
                return new SimpleStatusDescription(concatenatedDescriptions.substring(0, concatenatedDescriptions.length() - 4));
            }
        }
        else
        {
            //
            // Not composite - just return the first one that matches the cumulative status
            //
            int numSources = sources.size();
            for (int i = 0; i < numSources; i++)
            {
                StatusSource statusSource = (StatusSource) sources.get(i);
                if (statusSource.getStatus() == satusComposite)
                {
                    return statusSource.getStatusDescription();
                }
            }
        }

        // Reached when no source matches the composite status, or in composite mode when none of
        // the matching sources has a description; debug builds flag this.
        if (Debug.assertsEnabled)
        {
            Debug.assertTrue(false);
        }

        return simpleSource.getStatusDescription();
    }

    public void onStatusSet(StatusSource statusSource, int status)
    {
        sources.add(statusSource);
        // Counting happens before updateStatus, so the recomputed status includes this source.
        adjustCount(status, 1);
        updateStatus();
    }

    public void onStatusCleared(StatusSource statusSource, int status)
    {
        sources.remove(statusSource);
        adjustCount(status, -1);
        updateStatus();
    }

    public void onStatusChanged(StatusSource statusSource, int oldStatus, int newStatus)
    {
        // Equal statuses need no work. Otherwise the old count drops and the new one rises, which
        // keeps the sum of the counts unchanged; the sources list is not touched here.
        if (oldStatus != newStatus)
        {
            adjustCount(oldStatus, -1);
            adjustCount(newStatus, 1);
            updateStatus();
        }
    }

    public CompositeStatus(StatusSource statusSource)
    {
        // Unlike the no-argument constructor, this passes the given source rather than this to
        // SimpleStatusSource. The other fields keep their Java defaults of null and 0.
        simpleSource = new SimpleStatusSource(statusSource, 0);
    }

    public void setStatusDescriptionComposite(boolean statusDescriptionComposite)
    {
        this.statusDescriptionComposite = statusDescriptionComposite;
    }

    public boolean isStatusDescriptionComposite()
    {
        return statusDescriptionComposite;
    }


    // Status codes: 0 neutral, 1 downloading, 2 error, 3 ok
    private void adjustCount(int status, int count)
    {
        if (Debug.assertsEnabled)
        {
            Debug.assertTrue(count == -1 || count == 1);
            Debug.assertTrue(status == 0 || status == 2 ||
                             status == 1 || status == 3);
        }

        // Codes outside 0 to 3 fall to default and change no count; debug builds assert on them
        // first.
        switch (status)
        {
            case 0 :
                neutralCount += count;
                if (Debug.assertsEnabled)
                {
                    Debug.assertTrue(neutralCount >= 0);
                }
            break;

            case 1 :
                downloadingCount += count;
                if (Debug.assertsEnabled)
                {
                    Debug.assertTrue(downloadingCount >= 0);
                }
            break;


            case 2 :
                errorCount += count;
                if (Debug.assertsEnabled)
                {
                    Debug.assertTrue(errorCount >= 0);
                }
            break;

            case 3 :
                okCount += count;
                if (Debug.assertsEnabled)
                {
                    Debug.assertTrue(okCount >= 0);
                }
            break;

            default :
            break;
        }
    }


    private void updateStatus()
    {
        int finalStatus;
        String description;

        // Priority example: one error and three ok sources give status 2, "Error"; no errors, one
        // downloading and five ok give 1; all counts at zero give 0 with text "OK".
        if (errorCount > 0)
        {
            finalStatus = 2;
            description = "Error";
        }
        else if (downloadingCount > 0)
        {
            finalStatus = 1;
            description = "Downloading";
        }
        else if(okCount > 0)
        {
            finalStatus = 3;
            description = "OK";
        }
        else
        {
            finalStatus = 0;
            description = "OK";
        }

        if(customError == null)
        {
            simpleSource.setStatusWithDescription(finalStatus, new SimpleStatusDescription(description));
        }
        else
        {
            // Keeps the computed status aside, so the custom error set by setCustomError stays the
            // one published.
            status = finalStatus;
            statusDescription = new SimpleStatusDescription(description);
        }
    }

    public void setCustomError(String error)
    {
        customError = error;
        // Saves the current status and description before overwriting them with status 2 and the
        // error text.
        status = simpleSource.getStatus();
        statusDescription = simpleSource.getStatusDescription();
        simpleSource.setStatusWithDescription(2,
                                   new SimpleStatusDescription(error));
    }
}
