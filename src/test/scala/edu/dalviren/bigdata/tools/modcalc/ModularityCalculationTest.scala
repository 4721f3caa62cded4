/*
 * Tests that every way of computing modularity gives the hand-worked Q for one small network with
 * overlapping communities: the command-line entry points in local and Spark mode, and each
 * calculation function called directly on Spark or on plain maps. Entry-point tests pass their run
 * to output, which captures what is printed, and printedQ then reads the value from the "Q = "
 * line. Tests that build a SparkContext stop it in a finally block, and the whitespace test writes
 * its own temporary input files.
 */
package edu.dalviren.bigdata.tools.modcalc

import java.io.{ByteArrayOutputStream, File}
import java.nio.file.Files

import org.apache.spark.{SparkConf, SparkContext}
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

/**
  * Network: edges 1-2, 1-3, 2-3, 3-4, 4-5, 4-6, 5-6 (m = 7); communities {1,2,3} and {3,4,5,6},
  * vertex 3 in both. By hand: {1,2,3} gives 4 - 20/14, {3,4,5,6} gives 7 - 53/14, so
  * Q = (81/14) / 14 = 81/196.
  */
class ModularityCalculationTest {
  /**
   * 81/196 is about 0.4133; every check compares against it with a tolerance of 1e-12.
   */
  val expectedQ: Double = 81.0 / 196
  /**
   * Relative paths, so they resolve against the working directory the tests run in.
   */
  val comFile = "example/communities.txt"
  val netFile = "example/network.txt"
  /**
   * Each undirected edge appears once, so edges.size gives m = 7 for the broadcast bcM.
   */
  val edges = List((1, 2), (1, 3), (2, 3), (3, 4), (4, 5), (4, 6), (5, 6))
  val communities: Map[Int, Set[Int]] = Map(1 -> Set(1, 2, 3), 2 -> Set(3, 4, 5, 6))

  /**
   * run is by-name, so it runs inside Console.withOut; only text written through Scala's Console
   * is captured, not text written to System.out directly.
   */
  def output(run: => Unit): String = {
    val buf = new ByteArrayOutputStream()
    Console.withOut(buf)(run)
    buf.toString("UTF-8")
  }

  def printedQ(out: String): Double =
    out.linesIterator.find(_.startsWith("Q = ")).get.stripPrefix("Q = ").toDouble

  /** Spark mode on an in-process master. */
  def runOnSpark(com: String, net: String): String = {
    // mkdirs returns false without throwing when the directory already exists, so repeated runs
    // are fine.
    new File("/tmp/spark-events").mkdirs()
    // any existing jar serves as the one Spark ships: target/pmodcalc.jar is packaged after the tests
    val jar = classOf[Test].getProtectionDomain.getCodeSource.getLocation.getPath
    output(ModularityCalculation.main(Array(jar, "test", "local[2]", com, net, "1g", "2", "4")))
  }

  @Test def localModePrintsQ(): Unit = {
    val out = output(ModularityCalculation.main(Array("local", comFile, netFile)))
    assertEquals(expectedQ, printedQ(out), 1e-12)
  }

  @Test def sparkModePrintsFilesQAndTime(): Unit = {
    val out = runOnSpark(comFile, netFile)
    // The captured output is the failure message, so a failed check shows everything that was
    // printed.
    assertTrue(out, out.contains("community file: " + comFile))
    assertTrue(out, out.contains("network file: " + netFile))
    assertEquals(expectedQ, printedQ(out), 1e-12)
    assertTrue(out, out.contains("Time cost: "))
  }

  @Test def localModularityCalculationPrintsQ(): Unit = {
    val out = output(LocalModularityCalculation.main(Array("local", comFile, netFile)))
    assertEquals(expectedQ, printedQ(out), 1e-12)
  }

  @Test def tooFewArgumentsPrintUsage(): Unit = {
    // startsWith requires that nothing is printed before the usage text.
    assertTrue(output(ModularityCalculation.main(Array())).startsWith("[Usage]"))
    assertTrue(output(LocalModularityCalculation.main(Array("local", comFile))).startsWith("[Usage]"))
  }

  @Test def sparkCallsGiveQ(): Unit = {
    // Stopping in finally lets later tests create their own SparkContext, since only one may be
    // active per JVM.
    val sc = new SparkContext(new SparkConf().setAppName("test").setMaster("local[2]"))
    try {
      // Emitting both directions gives symmetric adjacency sets, e.g. vertex 3 gets {1, 2, 4}.
      val adjList = sc.parallelize(edges.flatMap { case (a, b) => List((a, b), (b, a)) })
        .aggregateByKey(scala.collection.Set[Int]())(_ + _, _ ++ _)
      val clusters = sc.parallelize(communities.toSeq)
      // Inverts community to members into vertex to community ids, so vertex 3 maps to both 1 and
      // 2 in either order.
      val v2cMap = clusters
        .flatMap(x => x._2.map(y => (y, x._1)))
        .aggregateByKey(List[Int]())(_.::(_), _ ++ _)
      val bcM = sc.broadcast(edges.size)
      val bcAdjList = sc.broadcast(adjList.mapValues(_.toSet).collectAsMap())
      // Vertex to the number of communities holding it: 3 -> 2, every other vertex -> 1.
      val bV2cMap = sc.broadcast(v2cMap.map(x => (x._1, x._2.size)).collectAsMap())

      // The same joined RDD feeds both calcModularity and calcModularity2.
      val s = ModularityCalculation.joinClusterWithVerticesInfo(adjList, v2cMap)
      assertEquals(expectedQ, ModularityCalculation.calcModularity(clusters, s, bcM), 1e-12)
      assertEquals(expectedQ, ModularityCalculation.calcModularity2(clusters, s, bcM), 1e-12)
      val s2 = ModularityCalculation.joinClusterWithVerticesInfo2(adjList, v2cMap)
      assertEquals(expectedQ, ModularityCalculation.calcModularity3(s2, bcM, bcAdjList), 1e-12)
      // maxCluSize 3 splits the 4-vertex community into chunks of 3 and 1
      assertEquals(expectedQ, ModularityCalculation.calcModularity4(s2, bcM, bcAdjList, 3), 1e-12)
      assertEquals(expectedQ,
        ModularityCalculation.calcModularity5(clusters, bcM, bcAdjList, bV2cMap), 1e-12)
    } finally sc.stop()
  }

  @Test def localCallsGiveQ(): Unit = {
    val adjList: Map[Int, scala.collection.Set[Int]] = edges
      .flatMap { case (a, b) => List((a, b), (b, a)) }
      .groupBy(_._1)
      .map { case (v, pairs) => (v, pairs.map(_._2).toSet) }
    val clusters: Map[Int, scala.collection.Set[Int]] = communities
    // Same shape as bV2cMap: the value is a membership count, not a community id, so only vertex 3
    // has 2.
    val v2cMap = Map(1 -> 1, 2 -> 1, 3 -> 2, 4 -> 1, 5 -> 1, 6 -> 1)

    assertEquals(expectedQ, ModularityCalculation.calcModularity5Local(clusters, adjList, v2cMap), 1e-12)
    assertEquals(expectedQ, ModularityCalculation.calcModularityLocal(clusters, adjList, v2cMap), 1e-12)
    assertEquals(expectedQ, LocalModularityCalculation.calcModularity5Local(clusters, adjList, v2cMap), 1e-12)
    assertEquals(expectedQ, LocalModularityCalculation.calcModularityLocal(clusters, adjList, v2cMap), 1e-12)
  }

  @Test def runsOfSpacesAndTabsSeparateIds(): Unit = {
    def write(text: String): String = {
      val f = File.createTempFile("pmodcalc", ".txt")
      f.deleteOnExit()
      Files.write(f.toPath, text.getBytes("UTF-8"))
      f.getPath
    }
    // Comment lines and mixed runs of spaces and tabs, yet the same two communities as the
    // communities map.
    val com = write("# communities\n1 \t2  3\n3\t\t4   5\t 6\n")
    val net = write(edges.map { case (a, b) => a + "  \t " + b }.mkString("# edges\n", "\n", "\n"))

    assertEquals(expectedQ, printedQ(output(ModularityCalculation.main(Array("local", com, net)))), 1e-12)
    assertEquals(expectedQ, printedQ(output(LocalModularityCalculation.main(Array("local", com, net)))), 1e-12)
    // The Spark path must parse the same irregular whitespace.
    assertEquals(expectedQ, printedQ(runOnSpark(com, net)), 1e-12)
  }
}
