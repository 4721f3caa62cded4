package edu.dalviren.bigdata.tools.modcalc

import org.apache.log4j.{Level, Logger}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import org.apache.spark.storage.StorageLevel
import org.apache.spark.{HashPartitioner, SparkConf, SparkContext}

import scala.collection.Map
import scala.collection.mutable
import scala.io.Source
import scala.util.Random

/**
  * Calculating Modularity of a network.
  */
object ModularityCalculation {
  // Spark and Akka INFO output is silenced so the printed Q and timing lines are not buried in log
  // noise.
  Logger.getLogger("org").setLevel(Level.ERROR)
  Logger.getLogger("akka").setLevel(Level.ERROR)

  val FILE_ENCODING = "UTF-8"
  val DEFAULT_CORES = 8
  val DEFAULT_EXE_MEM = "4g"
  val DEFAULT_PARTITION_NUM = 8

  /** Calculating Modularity of a network.
    *
    * @param args parameters array
    */
  def main(args: Array[String]) {
    // Local mode needs args(1) and args(2), and Spark mode needs args(0) to args(4).
    if (args.length < (if (args.headOption.contains("local")) 3 else 5)) {
      println(
        "[Usage] on Spark: java -Xmx8G -jar pmodcalc.jar <jar file name> <app name> <master> <community file path> <network file path> [executor memory, default: 4G] [max cores, default: 8] [partition number, default: 8]\r\n" +
          " on local: java -xmx8G -jar pmodcalc.jar local <community file path> <network file path>"
      )
      return
    }

    def runInLocal(args: Array[String]) {
      val comFile = Source.fromFile(args(1), FILE_ENCODING)
      val netFile = Source.fromFile(args(2), FILE_ENCODING)

      /*-------- load edge list ---------*/
      var edges = List[(Int, Int)]()
      for (line <- netFile.getLines()) {
        if (!line.startsWith("#")) {
          // Runs of whitespace separate the columns. Every column must parse as an Int, but only
          // the first two are used.
          val nodes = line.split("\\s+").map(_.toInt)
          // Each edge is stored in both directions so the adjacency list is undirected; distinct
          // below removes repeats.
          edges = (nodes(0), nodes(1)) :: edges
          edges = (nodes(1), nodes(0)) :: edges
        }
      }
      netFile.close()

      /*-------- build adjacency list ---------*/
      val adjList = edges
        .distinct
        .groupBy { case (src, dst) => src }
        .mapValues(_.map { case (src, dst) => dst }.toSet)

      /*-------- load clusters ---------*/
      val clusters = mutable.Map[Int, scala.collection.Set[Int]]()
      for (line <- comFile.getLines()) {
        if (!line.startsWith("#")) {
          val split = line.split("\\s+").map(_.toInt).toSet
          // The cluster key is the line's number, so identical lines stay separate clusters, as
          // on Spark.
          clusters(clusters.size) = split
        }
      }
      comFile.close()

      /*-------- build (vertex -> number of clusters it belongs to) mapping ---------*/
      val v2cMap = clusters.toSeq
        .flatMap(x => x._2.map(y => (y, x._1)))
        .groupBy(_._1)
        .mapValues(_.size)

      val Q = calcModularity5Local(clusters, adjList, v2cMap)

      println("Q = " + Q)
    }

    def runOnSpark(args: Array[String]) {
      var exeMem = DEFAULT_EXE_MEM
      var cores = DEFAULT_CORES
      var partitionNum = DEFAULT_PARTITION_NUM

      if (args.length > 5) {
        exeMem = args(5)
      }
      if (args.length > 6) {
        cores = args(6).toInt
      }
      if (args.length > 7) {
        partitionNum = args(7).toInt
      }

      /*-------- init Spark Context ---------*/
      val conf = new SparkConf()
        .setJars(mutable.ListBuffer[String](args(0)))
        .setAppName(args(1))
        .setMaster(args(2))
        .set("spark.eventLog.enabled", "true")
        .set("spark.executor.memory", exeMem) // e.g. 4g
        .set("spark.cores.max", cores.toString) // e.g. 8
        .set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
        .set("spark.storage.memoryFraction", "1.0")
        .set("spark.shuffle.memoryFraction", "1.0")
        .set("spark.default.parallelism", partitionNum.toString)

      // Registers this object's class with Kryo, matching the serializer set above.
      conf.registerKryoClasses(Array(this.getClass))
      val sc = new SparkContext(conf)

      /*--------- load data files --------*/
      println("community file: " + args(3))
      val circle = sc.textFile(args(3), partitionNum)
      println("network file: " + args(4))
      val edges = sc.textFile(args(4), partitionNum)

      /*---- build adjacency list from edge list ----*/
      val adjList = edges
        .filter(!_.startsWith("#"))
        .flatMap { line =>
          val nodes = line.split("\\s+").map(_.toInt)
          List((nodes(0), nodes(1)), (nodes(1), nodes(0)))
        }
        .distinct
        .aggregateByKey(scala.collection.Set[Int]())(_ + _, _ ++ _)
        .partitionBy(new HashPartitioner(partitionNum))
        .persist(StorageLevel.MEMORY_AND_DISK_SER)

      // Each undirected edge appears in two neighbor sets, so half the total set size is the edge
      // count. For edges 1-2 and 2-3 the sizes are 1+2+1=4, so m=2. reduce throws if the network
      // file has no edges.
      val m = adjList.map(_._2.size).reduce(_ + _) / 2
      val bcM = sc.broadcast(m)

      val clusters = circle
        .filter(!_.startsWith("#"))
        .map { line =>
          // Runs of whitespace separate the ids, as in the network file. A leading space still
          // yields an empty token.
          val split = line.split("\\s+").map(_.toInt).toSet
          (line.hashCode, split)
        } // cluster format: (clusterID, Set(vertices))

      // Two identical community lines stay as separate records, and both ids enter the vertex's
      // list.
      val v2cMap = clusters
        .flatMap(x => x._2.map(y => (y, x._1)))
        .aggregateByKey(List[Int]())(_.::(_), _ ++ _)

      // The whole adjacency list is collected to the driver and shipped to every executor, so it
      // must fit in memory on each.
      val bcAdjList = sc.broadcast(
        adjList
          .mapValues(_.toSet)
          .collectAsMap())

      val v2cMapLocal = v2cMap.map(x => (x._1, x._2.size)).collectAsMap()

      val Q = calcModularity5(clusters, bcM, bcAdjList, sc.broadcast(v2cMapLocal))

      println("Q = " + Q)
      sc.stop()
    }

    val beginTime = System.currentTimeMillis()

    /*--------- run in local or on Spark --------*/
    if (args(0) == "local") runInLocal(args)
    else {
      runOnSpark(args)

      val endTime = System.currentTimeMillis()

      // Elapsed time is printed only for Spark runs.
      println("Time cost: " + (endTime - beginTime)/1000 + " second(s).")
    }
  }

  def joinClusterWithVerticesInfo(adjList:    RDD[(Int, scala.collection.Set[Int])], // node -> neighbors
                                  v2cMap: RDD[(Int, List[Int])])
  : RDD[(Int, List[(Int, scala.collection.Set[Int], Int)])] = {
    // The inner join drops vertices missing from either side. A vertex in k clusters is emitted k
    // times, each time with overlap k.
    adjList
      .join(v2cMap)
      .flatMap(x => x._2._2.map(y => (y, (x._1, x._2._1, x._2._2.size)))) // map to: (clusterId, (vertexId, vertexAdjList, vertexOverlapping))
      .aggregateByKey(List[(Int, scala.collection.Set[Int], Int)]())(_.::(_), _ ++ _) // format: (clusterId, List[(nodeId, neighbors, overlapping)])
  }

  def joinClusterWithVerticesInfo2(adjList:    RDD[(Int, scala.collection.Set[Int])], // node -> neighbors
                                  v2cMap: RDD[(Int, List[Int])])
  : RDD[(Int, List[(Int, Int)])] = {
    adjList
      .join(v2cMap)
      .flatMap(x => x._2._2.map(y => (y, (x._1, x._2._2.size)))) // map to: (clusterId, (vertexId, vertexOverlapping))
      .aggregateByKey(List[(Int, Int)]())(_.::(_), _ ++ _) // format: (clusterId, List[(nodeId, overlapping)])
  }

  /** calculating Modularity by scala methods */
  def calcModularity(clusters: RDD[(Int, Set[Int])],
                     s: RDD[(Int, List[(Int, scala.collection.Set[Int], Int)])],
                     bcM: Broadcast[Int]): Double = {
    val m = bcM.value

    val clusterQ = clusters.join(s) // format: (clusterID, (Set(vertices), List((vertexId, vertexAdjList, vertexOverlapping))))
      .map(x => { // for each clusters
        val vertices = x._2._1

        val degrees = x._2._2.map(y => (y._1, y._2.size)).toMap  // map of (vertexID -> vertexDegree)
        // Neighbor sets are cut down to cluster members for A_ij, but degrees keep the full set,
        // so k_i is the global degree.
        val adjLists =
          x._2._2
            .map(y =>
              (y._1, (y._2.filter(vertices.contains(_)).toSet, y._3)))
            .toMap  // map of (vertexID -> (vertexAdjSet, vertexOverlapping))

        var prod = vertices
          .flatMap(x => vertices.map(y =>
            (
              (x, y),
              (
                if (adjLists(x)._1.contains(y)) 1 else 0,
                degrees(x),
                degrees(y),
                adjLists(x)._2,
                adjLists(y)._2
              )
            )
          )) // format: ((vertexId_i, vertexId_j), (A_ij, k_i, k_j, O_i, O_j))

        // Removes i==j pairs; the sum runs over ordered pairs i != j, so each intra-cluster edge
        // counts twice.
        prod = prod.filter(e => e._1._1 != e._1._2)

        prod
          .toSeq
          .map(y =>
            (y._2._1 - y._2._2*y._2._3 / (2.0*m)) / (y._2._4 * y._2._5)
          )
          .sum // calc the sum of a cluster
      })

    // Q = (1/2m) * sum over clusters of sum over i != j of (A_ij - k_i*k_j/2m) / (O_i*O_j).
    val Q = clusterQ.sum / (2.0*m) // calc the sum of all clusters

    Q
  }

  /** calculating Modularity by expanding each cluster into its vertices */
  def calcModularity2(clusters: RDD[(Int, Set[Int])],
                      s: RDD[(Int, List[(Int, scala.collection.Set[Int], Int)])],
                      bcM: Broadcast[Int]): Double = {
    val m = bcM.value

    val clusterQ = clusters.join(s) // format: (clusterID, (Set(vertices), List((vertexId, vertexAdjList, vertexOverlapping))))
      .flatMap(x => { // for each clusters
        val vertices = x._2._1

        val degrees = x._2._2.map(y => (y._1, y._2.size)).toMap  // map of (vertexID -> vertexDegree)
        val adjLists =
          x._2._2
            .map(y => {
              val nbVertices = y._2.filter(vertices.contains(_))
              (y._1, (degrees(y._1), nbVertices, y._3))
            })
            .toMap  // map of (vertexID -> (vertexDegree, vertexAdjSet, vertexOverlapping))

        // Each vertex record carries the whole cluster map, so the per-vertex work and record size
        // grow with cluster size.
        var prod = vertices
          .map(y =>
            (y, (degrees(y), adjLists(y)._3, adjLists))
          )
          // format: (vertexId_i
          // , (k_i
          // , O_i
          // , OtherVertexInfo(other_VertexId_j
          // , (k_j, List[nb_vertexId], O_j))))

        prod
      })
      .map(x => {
        val ki = x._2._1
        val Oi = x._2._2

        x._2._3.toSeq
          .filter(e => e._1 != x._1)
          .map(y => {
            val Aij = if (y._2._2.contains(x._1)) 1 else 0
            val kj = y._2._1
            val Oj = y._2._3
            (Aij - ki*kj / (2.0*m)) / (Oi * Oj)
          })
          .sum // calc the partial sum of a vertex
      })

    val Q = clusterQ.sum / (2.0*m) // calc the sum of all clusters

    Q
  }

  /** calculating Modularity with a broadcast adjacency list */
  def calcModularity3(s: RDD[(Int, List[(Int, Int)])],
                      bcM: Broadcast[Int],
                      bcAdjList: Broadcast[scala.collection.Map[Int, scala.collection.immutable.Set[Int]]])
  : Double = {
    val clusterQ =
      s
        .flatMap { x => { // for each clusters
          val nClu = x._2.size // cluster size
          val adjList = bcAdjList.value

          // key each vertex entry with a random id to spread the work
          x._2.map(y => {
            // nClu is never 0, because aggregateByKey only creates a key when it has at least one
            // entry.
            val partitionId = Random.nextInt(nClu)
            (partitionId, (y._1, adjList(y._1).size, y._2, x._2))
          })
        }}  // format: (partitionId, (vertexId_i, k_i, O_i
            // , List[(other_VertexId_j, O_j)]))
        .map(x => {
          val m = bcM.value
          val adjList = bcAdjList.value

          val ki = x._2._2
          val Oi = x._2._3

          x._2._4.filter(e => e._1 != x._2._1)
            .map(y => {
              val Aij = if (adjList(y._1).contains(x._2._1)) 1 else 0
              val kj = adjList(y._1).size
              val Oj = y._2
              (Aij - ki * kj / (2.0 * m)) / (Oi * Oj)
            })
            .sum // calc the partial sum of a vertex
        })

    val Q = clusterQ.sum / (2.0 * bcM.value) // calc the sum of all clusters

    Q
  }

  def calcModularity4(s: RDD[(Int, List[(Int, Int)])],
                      bcM: Broadcast[Int],
                      bcAdjList: Broadcast[scala.collection.Map[Int, scala.collection.immutable.Set[Int]]],
                      maxCluSize: Int)
  : Double = {
    val clusterQ =
      s
        .flatMap { x => { // for each clusters
          val nClu = x._2.size // cluster size
          if (nClu > maxCluSize)
            println("[DEBUG] cluster " + x._1 + "'size is " + nClu + ". It will be splitted into " + math.round(1.0*nClu/maxCluSize) + " pieces." )

          val adjList = bcAdjList.value

          // Members are cut into consecutive chunks of at most maxCluSize, and each vertex is
          // paired with every chunk, so each j is still seen once. For example, 5 members with
          // maxCluSize 2 give chunks of 2, 2 and 1, and the debug line reports round(2.5)=3.
          // maxCluSize must be positive, or sliding throws.
          val slidingLists = x._2.sliding(maxCluSize, maxCluSize).toList
          x._2.flatMap(y => {
            slidingLists.map(z => {
              val partitionId = Random.nextInt(nClu)
              (partitionId, (y._1, adjList(y._1).size, y._2, z))
            })
          })
        }}  // format: (partitionId, (vertexId_i, k_i, O_i
        // , List[(other_VertexId_j, O_j)]))
        .map(x => {
        val m = bcM.value
        val adjList = bcAdjList.value

        val i = x._2._1
        val ki = x._2._2
        val Oi = x._2._3

        x._2._4.filter(e => e._1 != i)
          .map(y => {
            val Aij = if (adjList(y._1).contains(i)) 1 else 0
            val kj = adjList(y._1).size
            val Oj = y._2
            (Aij - ki * kj / (2.0 * m)) / (Oi * Oj)
          })
          .sum // calc the partial sum of a vertex
      })

    val Q = clusterQ.sum / (2.0 * bcM.value) // calc the sum of all clusters

    Q
  }

  def calcModularity5(clusters: RDD[(Int, Set[Int])],
                      bcM: Broadcast[Int],
                      bcAdjList: Broadcast[scala.collection.Map[Int, Set[Int]]],
                      bV2cMap: Broadcast[scala.collection.Map[Int, Int]])
  : Double = {
    val m: Long = bcM.value

    val Q = clusters.map(cluster => { // map on each cluster
      val adjList = bcAdjList.value
      val v2cMap = bV2cMap.value

      // With d_i = k_i/O_i, the sum over i != j of d_i*d_j equals (sum d_i)^2 - sum d_i^2. For d =
      // 2 and 3 this is 25-13 = 12 = 2*2*3. Keeping this sum avoids the pairwise loop.
      val ret = cluster._2.toSeq.map(x => { // for each node in a cluster, calc its 1-Edge, 1-Degree part of the formula
        val Oi = v2cMap(x)

        // Only neighbors inside this cluster contribute A_ij = 1. The sum over them counts each
        // intra-cluster edge once from each end.
        val neighbors = adjList.getOrElse(x, Set[Int]()) // a vertex with no edge has none
        val intSet = neighbors & cluster._2
        val n1Edge =
          if (intSet.isEmpty)
            0.0
          else
            intSet
            .toList
            .map(y => 1.0 / (Oi * v2cMap(y)))
            .sum

        val Ki = neighbors.size
        val n1Deg = 1.0 * Ki / Oi

        (n1Edge, n1Deg, n1Deg*n1Deg)
      })
        .reduce((a, b) => (a._1 + b._1, a._2 + b._2, a._3 + b._3))

      // The bracket term is the edge part minus the degree part expanded above, divided by 2m.
      ret._1 - (ret._2 * ret._2 - ret._3) / (2.0 * m) // return the value of formula brackets
    })
      .sum
    Q / (2.0 * m)
  }

  def calcModularity5Local(clusters: Map[Int, scala.collection.Set[Int]],
                      adjList: scala.collection.immutable.Map[Int, scala.collection.Set[Int]],
                      v2cMap: Map[Int, Int])
  : Double = {
    // This is the same edge count as on Spark. Here reduce throws on an empty edge list.
    val m: Long = adjList.map(_._2.size).reduce(_ + _) / 2

    val Q = clusters
      .map(cluster => {
        val ret = cluster._2.toSeq.map(x => { // for each node in a cluster, calc its 1-Edge, 1-Degree part of the formula
          val Oi = v2cMap(x)

          val neighbors = adjList.getOrElse(x, Set[Int]()) // a vertex with no edge has none
          val intSet = neighbors & cluster._2
          val n1Edge =
            if (intSet.isEmpty)
              0.0
            else
              intSet
                .toSeq
                .map(y => 1.0 / (Oi * v2cMap(y)))
                .sum

          val Ki = neighbors.size
          val n1Deg = 1.0 * Ki / Oi

          (n1Edge, n1Deg, n1Deg*n1Deg)
        })
          .reduce((a, b) => (a._1 + b._1, a._2 + b._2, a._3 + b._3))

        ret._1 - (ret._2 * ret._2 - ret._3) / (2.0 * m) // return the value of formula brackets
      })
      .sum
    Q / (2.0 * m)
  }

  def calcModularityLocal(clusters: Map[Int, scala.collection.Set[Int]],
                      adjList: scala.collection.immutable.Map[Int, scala.collection.Set[Int]],
                      v2cMap: Map[Int, Int])
  : Double = {
    // Using sum instead of reduce gives 0 for an empty list, which makes every later division by
    // 2m infinite or NaN.
    val m: Long = adjList.map(_._2.size).sum / 2

    val Q = clusters
      .map(cluster => { // map on each cluster
        val vertices = cluster._2

        var prod = vertices
          .flatMap(x => vertices.map(y =>
            (
              (x, y),
              (
                if (adjList(x).contains(y)) 1 else 0,
                adjList(x).size,
                adjList(y).size,
                v2cMap(x),
                v2cMap(y)
              )
            )
          )) // format: ((vertexId_i, vertexId_j), (A_ij, k_i, k_j, O_i, O_j))

        prod = prod.filter(e => e._1._1 != e._1._2)

        val ret = prod
          .toSeq
          .map(y => {
            val Aij = y._2._1
            val ki = y._2._2
            val kj = y._2._3
            val Oi = y._2._4
            val Oj = y._2._5
            val n1Edge = 1.0 * Aij / (Oi * Oj)
            // Combines the 1/(2m) and 1/(O_i*O_j) factors in one division, so the result matches
            // the per-pair term of calcModularity.
            val n1Deg = ki*kj / (2.0 * m * Oi * Oj)
            (n1Edge, n1Deg)
          })
          .reduce((a, b) => (a._1 + b._1, a._2 + b._2))

        ret._1 - ret._2
      })
      .sum
    Q / (2.0 * m)
  }

}
