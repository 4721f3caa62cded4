/*
 * Computes the modularity Q of overlapping communities on an undirected graph. runInLocal reads a
 * whitespace-separated edge list into a symmetric adjacency map and a community file with one
 * community per line. It counts how many communities hold each vertex and passes all three to
 * calcModularity5Local, which divides each vertex's edges and degree by that count.
 */
package edu.dalviren.bigdata.tools.modcalc

import scala.collection.Set

object LocalModularityCalculation{
  val FILE_ENCODING:String = "UTF-8"

  def main(args: Array[String]): Unit = {
    if (args.length < 3) {
      println("[Usage] java -xmx8G -jar pmodcalc.jar local <community file path> <network file path>")
    } else {
      runInLocal(args)
    }
  }

  def calcModularity5Local(clusters: scala.collection.Map[Int, Set[Int]], adjList: Map[Int, Set[Int]], v2cMap: scala.collection.Map[Int, Int]): Double = {

    // Each undirected edge appears in both endpoint sets, so half the summed set sizes is the edge
    // count; a triangle gives 6 / 2 = 3.
    val m = adjList.map(_._2.size).reduce(_ + _) / 2
    val Q = clusters.map{ cluster =>
      val ret = cluster._2.toSeq.map{x =>
        val Oi = v2cMap(x)
        val neighbors = adjList.getOrElse(x, Set[Int]()) // a vertex with no edge has none
        val intSet = neighbors.intersect(cluster._2)
        val n1Edge = if(!intSet.isEmpty) intSet.toSeq.map{y =>
          val Oj = v2cMap(y)
          1.0 / (Oi * Oj)
        }.sum else 0.0

        val Ki = neighbors.size
        val n1Deg = 1.0 * Ki / Oi
        (n1Edge, n1Deg, n1Deg * n1Deg)
      }.reduce((x, y) => (x._1 + y._1, x._2 + y._2, x._3 + y._3))

      // The degree term over ordered pairs i≠j is (sum of Ki/Oi)^2 minus the sum of squares; with
      // Ki/Oi of 2 and 3 that is 25 - 13 = 12 = 2·2·3, counting both pairs.
      ret._1 - (ret._2 * ret._2 - ret._3) / (2.0 * m)

    }.sum

    Q / (2.0 * m)
  }

  def calcModularityLocal(clusters: scala.collection.Map[Int, Set[Int]], adjList: Map[Int, Set[Int]], v2cMap: scala.collection.Map[Int, Int]): Double = {

    val m = adjList.map(_._2.size).sum / 2
    val Q = clusters.map{ cluster =>
      val vertices = cluster._2
      val prod = vertices.flatMap{i =>
        vertices.map{j =>
          ((i, j), (if(adjList(i).contains(j)) 1 else 0, adjList(i).size, adjList(j).size, v2cMap(i), v2cMap(j)))
        }
      }.filter(x => x._1._1 != x._1._2)

      val ret = prod.toSeq.map{y =>
        val (aij, ki, kj, oi, oj) = y._2
        val n1Edge = 1.0 * aij / (oi * oj)
        val n1Deg = (ki * kj) / (2.0*m*oi*oj)
        (n1Edge, n1Deg)
      }.reduce((x, y) => (x._1 + y._1, x._2 + y._2))

      ret._1 - ret._2

    }.sum

    Q / (2.0 * m)
  }

  private def runInLocal(args: Array[String]): Unit = {
    val comFile = scala.io.Source.fromFile(args(1), FILE_ENCODING)
    val netFile = scala.io.Source.fromFile(args(2), FILE_ENCODING)

    var edges = List[(Int, Int)]()
    netFile.getLines().foreach{ line =>
      if(!line.startsWith("#")){
        // Runs of whitespace separate the ids.
        val nodes = line.split("\\s+").map(_.toInt)
        edges = (nodes(0), nodes(1)) :: edges
        edges = (nodes(1), nodes(0)) :: edges
      }
    }
    netFile.close()

    // distinct collapses edges listed twice or in both directions, so each neighbour counts once
    // in a degree.
    val adjList = edges.distinct.groupBy(_._1).mapValues(_.map(_._2).toSet)

    val clusters = scala.collection.mutable.Map[Int, Set[Int]]()
    comFile.getLines().foreach{ line =>
      if(!line.startsWith("#")){
        val split = line.split("\\s+").map(_.toInt).toSet
        // Keyed by line number, so identical community lines stay separate communities.
        clusters(clusters.size) = split
      }
    }
    comFile.close()

    // number of communities each vertex belongs to
    val v2cMap = clusters.toSeq.flatMap(x => x._2.map(y => (y, x._1) )).groupBy(_._1).mapValues(_.size)

    val Q = calcModularity5Local(clusters, adjList, v2cMap)
    println("Q = " + Q)
  }
}
