package dev.pellatec.embersquesting.quest;

/** A problem found in a file, printed as {@code file: message}. */
public record Problem(String file, String message)
{

    @Override
    public String toString()
    {
        // Used directly when a problem is reported.
        return this.file + ": " + this.message;
    }

}
