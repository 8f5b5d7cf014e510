/*
 * Maps a date to the name of the newest release made on or before it. Each entry parses its
 * release date from a US-locale "MMMM dd, yyyy" string when the class initializes. findRelease
 * walks a newest-first table, so the order of each table decides the result. There are two tables,
 * one per platform, each reached through its own public method.
 */
package com.alvero.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public final class ProfilerRelease {

  /**
   * A date string that does not parse throws a RuntimeException while the static tables are built,
   * which fails class initialization.
   */
  private ProfilerRelease(String name, String dateText) {
    SimpleDateFormat format = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
    this.name = name;
    try {
      releaseDate = format.parse(dateText);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }
  }

  private final String name;
  private final Date releaseDate;

  /**
   * Entries must stay ordered newest first. findRelease returns the first match, so an
   * out-of-order entry could hide a closer, later release.
   */
  private static final ProfilerRelease[] JAVA_RELEASES = new ProfilerRelease[]{
      new ProfilerRelease("Examplesoft Java Profiler 2015", "April 2, 2015"),
      new ProfilerRelease("Examplesoft Java Profiler 2014", "August 8, 2014"),
      new ProfilerRelease("Examplesoft Java Profiler 2013", "October 17, 2013"),
      new ProfilerRelease("Examplesoft Java Profiler 12", "December 3, 2012"),
      new ProfilerRelease("Examplesoft Java Profiler 11", "April 10, 2012"),
      new ProfilerRelease("Examplesoft Java Profiler 10", "September 12, 2011"),
      new ProfilerRelease("Examplesoft Java Profiler 9.5", "November 2, 2010"),
      new ProfilerRelease("Examplesoft Java Profiler 9.0", "April 30, 2010"),
      new ProfilerRelease("Examplesoft Java Profiler 8.0", "February 13, 2009"),
      new ProfilerRelease("Examplesoft Java Profiler 7.5", "May 23, 2008"),
      new ProfilerRelease("Examplesoft Java Profiler 7.0", "September 5, 2007"),
      new ProfilerRelease("Examplesoft Java Profiler 6.0", "December 1, 2006"),
      new ProfilerRelease("Examplesoft Java Profiler 5.5", "April 19, 2006"),
      new ProfilerRelease("Examplesoft Java Profiler 5.1", "February 10, 2006"),
      new ProfilerRelease("Examplesoft Java Profiler 5.0", "September 27, 2005"),
      new ProfilerRelease("Examplesoft Java Profiler 4.0", "February 14, 2005"),
  };

  public static @NotNull String javaVersionName(@NotNull Date date) {
    return findRelease(date, JAVA_RELEASES);
  }

  public static @NotNull String dotNetVersionName(@NotNull Date date) {
    return findRelease(date, DOTNET_RELEASES);
  }

  /**
   * Returns the first entry whose date is not after the given date, so a date equal to a release
   * date matches that release. A date between the second and third entries' dates yields the third
   * entry's name. A date before every entry yields "older than " plus the oldest name, which
   * requires a non-empty table.
   */
  private static @NotNull String findRelease(@NotNull Date date, @NotNull ProfilerRelease[] releases) {
    for (ProfilerRelease release : releases) {
      if (!release.releaseDate.after(date)) {
        return release.name;
      }
    }
    return "older than " + releases[releases.length - 1].name;
  }

  /**
   * Declared after the methods but initialized in textual order during class initialization,
   * before any static method can run from outside the class.
   */
  private static final ProfilerRelease[] DOTNET_RELEASES = new ProfilerRelease[]{
      new ProfilerRelease("Examplesoft Profiler 2015 for .NET", "April 2, 2015"),
      new ProfilerRelease("Examplesoft Profiler 2014 for .NET", "August 27, 2014"),
      new ProfilerRelease("Examplesoft Profiler 2013 for .NET", "October 30, 2013"),
      new ProfilerRelease("Examplesoft Profiler 8.0 for .NET", "December 10, 2012"),
      new ProfilerRelease("Examplesoft Profiler 7.0 for .NET", "April 19, 2012"),
      new ProfilerRelease("Examplesoft Profiler 6.0 for .NET", "October 10, 2011"),
      new ProfilerRelease("Examplesoft Profiler 5.0 for .NET", "April 30, 2010"),
      new ProfilerRelease("Examplesoft Profiler 4.5 for .NET", "September 7, 2009"),
      new ProfilerRelease("Examplesoft Profiler 4.0 for .NET", "May 19, 2009"),
      new ProfilerRelease("Examplesoft Profiler 3.0 for .NET", "December 28, 2007"),
      new ProfilerRelease("Examplesoft Profiler 2.0 for .NET", "January 26, 2007"),
      new ProfilerRelease("Examplesoft Profiler 1.0 for .NET", "April 21, 2006"),
  };
}
